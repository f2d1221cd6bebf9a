package com.dravivo.basis.action.admin;

import com.dravivo.basis.component.MxRuntime;
import com.dravivo.basis.conf.JSONConverter$;
import com.dravivo.basis.event.EventConstants;
import com.dravivo.configuration.ConfigurationRegistry;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

import scala.collection.JavaConverters;

/**
 * Admin action to change the configuration parameters of the Dravivo Runtime.
 * 
 * This action causes a configuration updated event to be broadcast so that all listeners will be notified
 * that the configuration settings have changed.
 */
public class UpdateConfigurationAction extends RuntimeAdminAction{
	private final EventAdmin eventAdmin;
	private final ConfigurationRegistry configRegistry;
	
	private static final int CONFIGURATION_WAIT_TOTAL_TIME = 30000;// Time to wait in ms
	private static final int CONFIGURATION_WAIT_SLEEP_TIME = 300;//Interval time in ms
	/**
	 * 30000 / 300 gives 100 retries, so the wait before giving up on unknown keys is about 30
	 * seconds plus the time spent in the registry checks.
	 */
	private static final int RETRIES = CONFIGURATION_WAIT_TOTAL_TIME / CONFIGURATION_WAIT_SLEEP_TIME;
	
	public UpdateConfigurationAction(MxRuntime runtime, ConfigurationRegistry configRegistry, EventAdmin eventAdmin) {
		super(runtime);
		this.configRegistry = configRegistry;
		setName("update_configuration");
		this.eventAdmin = eventAdmin;
	}	

	@Override
	public JSONObject call(JSONObject obj) throws JSONException 
	{
		// Converts the admin request JSON into a plain Java map of setting name to value, which
		// becomes both the checked set and the event payload.
		@SuppressWarnings("unchecked")
		Map<String, Object> config = JavaConverters.mapAsJavaMap(JSONConverter$.MODULE$.convertToMap(obj));
		// Blocks before broadcasting so listeners see the settings already registered; unknown
		// keys only produce warnings, they never stop the update.
		checkAndRetryConfig(config);
		Map<String, Object> eventProperties = Collections.singletonMap(EventConstants.Config(), (Object)config);
		
		// sendEvent delivers synchronously, so the base path below is read only after all
		// listeners have handled the new configuration.
		eventAdmin.sendEvent(new Event(EventConstants.ConfigUpdatedTopic(), eventProperties));
		// Runs after the event because the runtime configuration's base path may itself have been
		// changed by this update.
		configRegistry.setBasePath(runtime.getConfiguration().getBasePath());
		return new JSONObject();
	}
	
	/**
	 * Checks if all the items in the configuration param were correctly set on the ConfigurationRegistry.
	 * ConfigurationRegistry are set on another thread resulting in a small but still noticeable delay. This method blocks until the param were properly set.
	 * @param config
	 */
	private void checkAndRetryConfig(Map<String, Object> config) {
		int iteration = 0;
		Map<String, Object> unknownConfig = unknownConfig(config);
		// An empty config, or one whose keys are all known, skips the wait entirely.
		while( !unknownConfig.isEmpty() && iteration < RETRIES) {
			try {
				Thread.sleep(CONFIGURATION_WAIT_SLEEP_TIME);
				unknownConfig = unknownConfig(config);
				iteration++;
			} catch (InterruptedException e) {
				// Interruption aborts the whole action rather than continuing with a partially
				// registered configuration.
				throw new RuntimeException("Failure while waiting for Configuration to be loaded", e);
			}
		}
		if(!unknownConfig.isEmpty()) {
			runtime.getLogger("Configuration").warn("Found unknown configuration settings. This is either due to misconfiguration or the module responsible for the setting did not come online.");
			for(String k : (Set<String>) unknownConfig.keySet())
				runtime.getLogger("Configuration").warn("Unknown configuration setting '" + k + "' with value '" + config.get(k) + "'");
		}
	}
	
	/**
	 * Returns the subset of the given settings whose names the registry does not know yet; an
	 * empty result means every key is registered.
	 */
	private Map<String, Object> unknownConfig(Map<String, Object> config) {
		Map<String, Object> unknown = new HashMap<String, Object>();
		for(String k : config.keySet())
			if(!configRegistry.containsConfigurationParam(k))
				unknown.put(k, config.get(k));
		return unknown;
	}
	
}
