/*
 * Creates calendars and configures date formats in either UTC or the current session's time zone,
 * and caches time zone objects fetched from System.TimeZone by code. The cached objects and the
 * default first day of week are static and shared by all callers. The first-day value is set only
 * by getDefaultTimeZoneObject, so calendars created before that call keep the locale's own first
 * day. Both lookup methods are synchronized, so the lazy fill happens under the class lock.
 */
package com.dravivo.util.timezone;

import com.dravivo.basis.action.Context;
import com.dravivo.basis.component.LocalComponent;
import com.dravivo.systemwideinterfaces.DravivoRuntimeException;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;
import com.dravivo.systemwideinterfaces.core.ISession;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;

public final class TimeZoneUtil {
	
	private static IDravivoObject defaultTimezoneObject;
	private static IDravivoObject scheduledEventTimezoneObject;
	private static int defaultFirstDayOfWeek;
	
	public static Calendar getNewUTCCalendar(Locale locale){
		Calendar cal=Calendar.getInstance(getUTCTimeZone(), locale);
		// A value of zero, either before initialization or from an ordinal of zero, leaves the
		// locale's first day in place.
		if (defaultFirstDayOfWeek > 0)
	    	cal.setFirstDayOfWeek(defaultFirstDayOfWeek);
		return cal;
	}
	
	public static Calendar getNewCalendarWithSessionTimeZone(Context context, Locale locale){
		Calendar cal=Calendar.getInstance(getSessionTimeZone(context), locale);
		if (defaultFirstDayOfWeek > 0)
	    	cal.setFirstDayOfWeek(defaultFirstDayOfWeek);
		return cal;
	}
	
	public static Calendar getNewCalendarWithSessionTimeZone(Context context){
		return getNewCalendarWithSessionTimeZone(context, context.getSession().getComponent().core().getLocale(context));
	}
	
	public static Calendar getNewCalendarWithCorrectTimeZone(boolean UTCtime, Context context){
		return (UTCtime) ? getNewUTCCalendar(context.getSession().getComponent().core().getLocale(context)) : getNewCalendarWithSessionTimeZone(context);
	}
	
	public static Calendar getNewCalendarWithCorrectTimeZone(boolean UTCtime, Context context, Locale locale){
		return (UTCtime) ? getNewUTCCalendar(locale) : getNewCalendarWithSessionTimeZone(context, locale);
	}
	
	public static TimeZone getUTCTimeZone() {
		return TimeZone.getTimeZone("UTC");
	}
	
	/**
	 * Falls back to UTC when there is no session or the session has no time zone.
	 */
	public static TimeZone getSessionTimeZone(IContext context) {
		//the best guess we can make for the local timezone is the session timezone
		ISession session = context.getSession();
		if (session != null) {
			TimeZone sessionTimeZone = session.getTimeZone();
			if (sessionTimeZone != null){
				return sessionTimeZone;
			}else {
				return getUTCTimeZone();
			}
		}
		
		return getUTCTimeZone();
	}
	
	public static void setTimeZone(DateFormat format, boolean useUTC, IContext context) {
		if (useUTC) {
			format.setTimeZone(getUTCTimeZone());
		} else {
			format.setTimeZone(getSessionTimeZone(context));
		}
	}
	
	public synchronized static IDravivoObject getDefaultTimeZoneObject(IContext context, LocalComponent component) {

		// An empty default code leaves the field null, so each later call repeats the settings
		// lookup.
		if (null == defaultTimezoneObject) {
			String defaultTimeZoneCode = component.runtime().getModelProjectStore().getProjectSettings().getModelSettings().getDefaultTimeZoneCode();
			// The first day of week comes from the component's project store, while the time zone
			// code comes from the runtime's model project store.
			defaultFirstDayOfWeek = component.projectStore().getProjectSettings().getModelSettings().getFirstDayOfWeek().ordinal();
			defaultTimezoneObject = retrieveTimeZoneObject(context, component, defaultTimeZoneCode);
		}
		return defaultTimezoneObject;
		
	}
	
	public synchronized static IDravivoObject getScheduledEventTimeZoneObject(IContext context, LocalComponent component, String timeZoneCode) {
		// Only the first call's code is queried; later calls return the cached object whatever
		// code they pass.
		if (null == scheduledEventTimezoneObject) {
			scheduledEventTimezoneObject = retrieveTimeZoneObject(context, component, timeZoneCode);
		}
		
		return scheduledEventTimezoneObject;
	}
	
	/*
	 * Retrieves the timezone object with the given code, or null if no code is given
	 * */

	private static IDravivoObject retrieveTimeZoneObject(IContext context, LocalComponent component, String timeZoneCode) {

		if (StringUtils.isEmpty(timeZoneCode))
			return null;
		
		// Runs //System.TimeZone[Code=$timezoneid] with the code bound as a variable, under a sudo
		// clone of the context.
		List<IDravivoObject> timezones = component.core().createXPathQuery(String.format("//%s[%s=$timezoneid]", "System.TimeZone", "Code")).setVariable("timezoneid", timeZoneCode).execute(context.createSudoClone());
		
		// No match raises an error. Several matches are logged as a warning and the first one is
		// used.
		if (timezones.size() == 0)
			throw new DravivoRuntimeException("Error while retrieving timezone object with code " + timeZoneCode);
		if (timezones.size() > 1)
			component.core().getLogger("Core").warn(String.format("Found more than one timezone object with code %s", timeZoneCode));
		
		return timezones.get(0);
	}

}
