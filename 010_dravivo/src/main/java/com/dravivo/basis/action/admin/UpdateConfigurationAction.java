/*
 * Applies a new configuration sent to the "update_configuration" admin action. The parameters
 * become a Java map, then the action waits until the configuration registry knows every key or
 * about thirty seconds pass, logging any keys still unknown. It then publishes the map as an OSGi
 * config updated event and points the registry at the runtime's configuration base path.
 */
package com.dravivo.basis.action.admin;

import com.dravivo.basis.component.MxRuntime;
import com.dravivo.basis.conf.JSONConverter$;
import com.dravivo.basis.event.EventConstants;
import com.dravivo.configuration.ConfigurationRegistry;
import com.dravivo.logging.ILogNode;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

import scala.jdk.javaapi.CollectionConverters;

public class UpdateConfigurationAction extends RuntimeAdminAction {
	private final EventAdmin eventAdmin;
	private final ConfigurationRegistry configRegistry;

	private static final int CONFIGURATION_WAIT_TOTAL_TIME = 30 * 1000;
	private static final int CONFIGURATION_WAIT_SLEEP_TIME = 300;
	/**
	 * 30000 / 300 gives 100 retries, so the wait lasts about thirty seconds plus the time spent on
	 * lookups.
	 */
	private static final int RETRIES = CONFIGURATION_WAIT_TOTAL_TIME / CONFIGURATION_WAIT_SLEEP_TIME;


	public UpdateConfigurationAction(MxRuntime runtime, ConfigurationRegistry configRegistry, EventAdmin eventAdmin) {
		super("update_configuration", runtime);
		this.configRegistry = configRegistry;
		this.eventAdmin = eventAdmin;
	}

	@Override
	public JSONObject call(JSONObject params) throws JSONException {
		getLogger().info("Updating configuration...");
		// The JSON parameters are converted to a Scala map and then viewed as a Java map.
		return updateConfiguration(CollectionConverters.asJava(JSONConverter$.MODULE$.convertToMap(params)));
	}

	public JSONObject updateConfiguration(Map<String, Object> config) {
		checkAndRetryConfig(config);
		Map<String, Object> properties = Collections.singletonMap(EventConstants.Config(), (Object) config);
		// EventAdmin.sendEvent delivers synchronously, so the handlers have run before the base
		// path is set on the next line.
		eventAdmin.sendEvent(new Event(EventConstants.ConfigUpdatedTopic(), properties));
		configRegistry.setBasePath(runtime.getConfiguration().getBasePath());

		getLogger().info("Configuration updated.");
		return new JSONObject();
	}

	// waits until every setting is known to the registry or the retries run out
	private void checkAndRetryConfig(Map<String, Object> config) {
		int retry = 0;
		Map<String, Object> missingEntries = unknownConfig(config);
		// An empty map, or one whose keys are all known, skips the wait entirely.
		while (!missingEntries.isEmpty() && retry < RETRIES) {
			try {
				Thread.sleep(CONFIGURATION_WAIT_SLEEP_TIME);
				// Each pass checks every key again, not only those missing last time.
				missingEntries = unknownConfig(config);
				retry++;
			} catch (InterruptedException e) {
				// An interrupt during the wait aborts the whole update with an unchecked
				// exception, so no event is sent.
				throw new RuntimeException("Failure while waiting for Configuration to be loaded", e);
			}
		}

		// Unknown settings are only logged; the event below still carries the full map, unknown
		// keys included.
		if (!missingEntries.isEmpty()) {
			getLogger().warn("Found unknown configuration settings. This is either due to misconfiguration "
					+ "or the module responsible for the setting did not come online.");
			for (String key : missingEntries.keySet()) {
				getLogger().warn("Unknown configuration setting '" + key + "'");
			}
		}
	}

	private Map<String, Object> unknownConfig(Map<String, Object> config) {
		Map<String, Object> missing = new HashMap<>();
		for (String configParam : config.keySet()) {
			if (!configRegistry.containsConfigurationParam(configParam)) {
				missing.put(configParam, config.get(configParam));
			}
		}
		return missing;
	}

	private ILogNode getLogger() {
		return runtime.getLogger("Configuration");
	}
}
