package com.dravivo.modelstorage.synchronization;

import com.dravivo.core.CoreException;
import com.dravivo.core.internal.ICore;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/**
 * Synchronizes the time zones in the database with those available in the JVM at startup, so all time zones are available.
 */
public class TimeZoneSynchronization {

	private final ICore core;

	protected TimeZoneSynchronization(ICore core) {
		this.core = core;
	}

	protected void synchronizeTimeZones(IContext context) throws CoreException {

		Map<String, IDravivoObject> databaseTimeZones = new HashMap<>();
		List<IDravivoObject> allTimeZones = core.retrieveXPathQuery(context, "//System.TimeZone");
		for (IDravivoObject timeZone : allTimeZones) {
			String timeZoneCode = (String) timeZone.getValue(context, "Code");
			// Each code keeps the last object read for it, if there are duplicates.
			databaseTimeZones.put(timeZoneCode, timeZone);
		}

		Set<String> inspectedTimeZoneCodes = new HashSet<>();
		List<IDravivoObject> timeZones = new ArrayList<>();

		for (String timeZoneCode : TimeZone.getAvailableIDs()) {

			int slash = timeZoneCode.indexOf('/');

			// Skip the aliases
			if (slash == -1) {
				continue;
			}

			String continent = timeZoneCode.substring(0, slash).replace('_', ' ');
			String city = timeZoneCode.substring(slash + 1).replace('_', ' ');

			// skip odd several time zones in the Etc and SystemV continent, except for UTC,
			// to avoid long winded and strange time zone descriptions
			if (("Etc".equals(continent) || "SystemV".equals(continent)) && !"UTC".equals(city)) {
				continue;
			}

			// Ignore duplicates
			if (inspectedTimeZoneCodes.contains(timeZoneCode)) {
				continue;
			}
			inspectedTimeZoneCodes.add(timeZoneCode);

			int rawOffsetms = java.util.TimeZone.getTimeZone(timeZoneCode).getRawOffset();
			// Uses the absolute value so that both parts are positive and the sign is applied
			// separately. Example: -12600000 ms gives 3 h 30 min, shown as "GMT-03:30".
			int rawOffsetmin = Math.abs(rawOffsetms) / (1000 * 60) % 60;
			int rawOffseth = Math.abs(rawOffsetms) / (1000 * 60) / 60;

			String formattedOffset = String.format("GMT%s%02d:%02d", ( (rawOffsetms >= 0) ? "+" : "-") , rawOffseth , rawOffsetmin);
			// "America/New_York" gives "(GMT-05:00) New York/America", with the city placed first.
			String formattedContinent = String.format("(%s) %s/%s", formattedOffset, city, continent);

			// If it already exists, only update it when its description or offset changed
			if (databaseTimeZones.containsKey(timeZoneCode)) {
				IDravivoObject databaseTimeZone = databaseTimeZones.get(timeZoneCode);
				String dbFormattedContinent = (String) databaseTimeZone.getValue(context, "Description");
				// An object whose description and raw offset are unchanged is not committed.
				if (formattedContinent.equals(dbFormattedContinent) && rawOffsetms == (Integer) databaseTimeZone.getValue(context, "RawOffset")){
					continue;
				} else {
					databaseTimeZone.setValue(context, "Description", formattedContinent);
					databaseTimeZone.setValue(context, "RawOffset", rawOffsetms);
					timeZones.add(databaseTimeZone);
				}
			} else {
				IDravivoObject newTimeZone = core.instantiate(context, "System.TimeZone");
				newTimeZone.setValue(context, "Code", timeZoneCode);
				newTimeZone.setValue(context, "Description", formattedContinent);
				newTimeZone.setValue(context, "RawOffset", rawOffsetms);
				timeZones.add(newTimeZone);
			}
		}
		// Commits only new or changed time zones.
		core.commit(context, timeZones);
	}
}
