/*
 * Keeps the runtime's license state: a volatile LicenseConfiguration that starts unlicensed, and a
 * small key-value store holding the license key and a random installation id. The constructor
 * picks the store: java.util.prefs when the context asks for persistence, otherwise an in-memory
 * map. initialize reads the stored key and passes it, with this service, to a LicenseVerifier. It
 * then warns if the resulting configuration is a developer edition. getLicenseId exposes only a
 * SHA-1/Base64 hash of the id, creating and saving a UUID on first use. checkRuntimeDuration shuts
 * the process down once a developer-edition runtime has run past a limit chosen at random between
 * two and four hours.
 */
package com.dravivo.basis.util.license.legacy;

import com.dravivo.basis.util.license.LicenseConfiguration;
import com.dravivo.basis.util.license.LicenseContext;
import com.dravivo.basis.util.license.LicenseEnums;
import com.dravivo.basis.util.license.LicenseService;
import com.dravivo.basis.util.license.LicenseVerificationException;
import com.dravivo.logging.ILogNode;
import com.dravivo.m2ee.api.AdminException;
import com.dravivo.m2ee.api.IMxRuntime;

import java.nio.charset.StandardCharsets;
import java.security.AccessController;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.prefs.Preferences;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;

public class PredefinedLicenseService implements LicenseService {

	
    /**
     * Preferences path under the user root where PersistentLicenseStore saves and reads both the
     * "id" and "license_key" entries.
     */
    private static final String LICENSE_PREFERENCES_NODE = "/com/dravivo/core";
    
    /** When running with a Developer Edition license, the runtime is terminated after (2 + rand(2)) * 60 minutes.
     */
    private long beginTime = System.currentTimeMillis();
    /**
     * Computed once per class load and shared by every instance. For example, Math.random() = 0.5
     * gives 120 + 60 = 180 minutes, or 10,800,000 ms.
     */
    private static final long developerEditionTime = (long)(((2*60) + (Math.random() * (2*60))) * 60 * 1000);

	public static final String COMPANY = "Company";
	public static final String LIMITATION_TYPE = "LimitationType";
	public static final String AMOUNT_TYPE = "AmountType";
	public static final String NUMBER_OF_ALLOWED_USERS = "NumberOfAllowedUsers";
	public static final String LICENSE_TYPE = "LicenseType";
	public static final String SEPARATE_ANONYMOUS_USERS = "SeparateAnonymousUsers";
	public static final String EXPIRATION_DATE = "ExpirationDate";
	public static final String LICENSE_MODE = "RuntimeMode";
	public static final String USER_LIMITATIONS = "UserLimitations";
	public static final String COMPONENTS = "Components";
	public static final String PRODUCTS = "Products";
	public static final String MOBILE = "Mobile";

	public static final String LICENSE_ID = "LicenseID";


	private final ILogNode logger;
	private final LicenseStore licenseStore;
	private final LicenseContext licenseContext;
	/**
	 * Volatile so that a configuration replaced on one thread, through configureLicenseMode or
	 * clearLicenseInformation, is seen by checkRuntimeDuration and the getters on other threads.
	 */
	private volatile LicenseConfiguration licenseConfiguration = LicenseConfiguration.UNLICENSED();
		
    public PredefinedLicenseService(LicenseContext licenseContext) {
    	this.licenseContext = licenseContext;
        this.logger = licenseContext.getLogger("Core");
        // A persistent store keeps the id and key across restarts. A transient one loses them with
        // this instance, so each new instance gets a new id.
        this.licenseStore = licenseContext.usePersistentLicenseStore()? new PersistentLicenseStore() : new TransientLicenseStore();
	}


	@Override
	public void initialize() throws AdminException {

		try {
			// getLicenseKey returns null when no key was ever saved. Any exception from reading or
			// verifying becomes an AdminException with code 10, so initialize either succeeds or
			// fails as a whole.
			new LicenseVerifier(this).verifyAndRefreshLicenseInformation(logger, getLicenseKey());
		}
		catch (Exception e) {
			logger.error("Reading the license key failed." ,e);
			throw new AdminException("Reading the license key failed.", 10, e);
		}
		// Checked after verification, so it sees any configuration set while the key was being
		// verified.
		if(licenseConfiguration.isDeveloperEdition()) {
			logger.warn("The runtime has been started using a trial license, the framework will be terminated when the maximum time is exceeded!");
		}		
	}

	
	
    // Always should have a different id for this system even when no license is given.
    private String getOrGenerateUnhashedLicenseID() throws LicenseVerificationException {
    	// The first call finds nothing, generates a UUID and saves it, and later calls read back
    	// the same value. If the save fails, the LicenseVerificationException propagates and no id
    	// is returned.
    	String id = this.licenseStore.read("id");
        if(id == null){
        	id = UUID.randomUUID().toString();
    		setLicenseId(id);
        }
        return id;
    }
    
    @Override
	public LicenseConfiguration licenseConfiguration() {
		return this.licenseConfiguration;
	}
	
	public void configureLicenseMode(LicenseConfiguration licenseConfiguration) {
    	this.licenseConfiguration = licenseConfiguration;
    }


	@Override
	public void checkRuntimeDuration() {
        // All three conditions must hold: developer edition, runtime state RUNNING, and elapsed
        // time at or past the limit. With a 180-minute limit, a call 10,800,000 ms after beginTime
        // fires.
        if(this.licenseConfiguration().isDeveloperEdition() && IMxRuntime.RuntimeState.RUNNING == this.licenseContext.runtimeStatus() && (System.currentTimeMillis() - beginTime)>= developerEditionTime)
        {
        	// For a call that fires right at the limit, moving the start forward 30 seconds puts
        	// calls within the next 30 seconds back under the limit.
        	this.beginTime += 30*1000;
        	this.logger.info("Maximum run time exceeded, framework is now terminating");
        	try {
        		this.licenseContext.shutdownRuntime();
        	}
            finally {
            	// Runs in finally, so the JVM exits with status 0 even when shutdownRuntime
            	// throws.
            	System.exit(0);
            }
        }
	}


    /**
     * Hashes a licenseID
     * @param licenseID the id to hash
     * @return a sha-1, base64 encoded, hashed of the id.
     * @throws NoSuchAlgorithmException
     */
    static String hashLicenseID(String licenseID) throws NoSuchAlgorithmException {
        // SHA-1 yields 20 bytes, which Base64 turns into a 28-character string. A missing
        // algorithm surfaces as NoSuchAlgorithmException, which getLicenseId wraps.
        MessageDigest digest = MessageDigest.getInstance("SHA-1");
        // Make sure we are not relying on the platform default charset.
        return new String(Base64.encodeBase64(digest.digest(licenseID.getBytes(StandardCharsets.UTF_8))));
    }	
	

    @Override
	public String getLicenseId() throws LicenseVerificationException {
    	try {
    		// The raw UUID stays in the store; callers only ever receive its hash.
    		return hashLicenseID(getOrGenerateUnhashedLicenseID());
    	}
    	catch(NoSuchAlgorithmException nsae) {
    		throw new LicenseVerificationException("Couldn't get license ID", nsae);
    	}
	}

	public void clearLicenseInformation() {
		// Restart the run time timer unless a trial license is active
		if(!licenseConfiguration.isDeveloperEdition()) {
			// Skipping the reset during a developer edition means clearing the license cannot
			// lengthen the time left before checkRuntimeDuration fires.
			beginTime = System.currentTimeMillis();
		}
		licenseConfiguration = LicenseConfiguration.UNLICENSED();
	}

	/**
     * Set license id.
     * @param id new license id
     * @throws LicenseVerificationException
     */
    private void setLicenseId(String id) throws LicenseVerificationException {
    	try {
    		// Store failures are reported as LicenseVerificationException so that they fit the
    		// signature of getOrGenerateUnhashedLicenseID.
    		this.licenseStore.save("id", id);
    	} 
    	catch(AdminException ae) {
    		throw new LicenseVerificationException("Error handling license key",ae); 
    	}
    }

    public String getLicenseKey() {
    	// Null when no key has been saved in the current store.
    	return this.licenseStore.read("license_key");
    }
    
    public LicenseEnums.LicenseType getLicenseType() {
    	return licenseConfiguration.license().LicenseType();
    }

    public Date getExpirationDate() {
    	return licenseConfiguration.getExpirationDateAsJava();
    }
    
    public LicenseEnums.Mode getLicenseMode() {
    	return licenseConfiguration.license().RuntimeMode();
    }
    
    public void verifyAndSetLicenseKey(String licenseKey) throws AdminException {
    	try {
	        LicenseVerifier verifier = new LicenseVerifier(this);

	        //Allow blank strings to be used
	        if (!StringUtils.isBlank(licenseKey) && !verifier.verify(logger,licenseKey)) {
	            throw new LicenseVerificationException("License key is not valid for this server.");       	
	        }
	
	        // An AdminException from the store is not caught by the handler below and propagates
	        // unwrapped.
	        setLicenseKey(licenseKey);
    	}
    	catch(LicenseVerificationException lve) {
    		throw new AdminException("Error handling license key", lve);
    	}
    }
    
    private void setLicenseKey(String licenseKey) throws AdminException {
    		this.licenseStore.save("license_key", licenseKey);
    }
    
    /**
     * String-to-string storage for the two entries, "id" and "license_key". Only save may fail.
     */
    static interface LicenseStore {
    	
    	public void save(String key, String value) throws AdminException;
    	public String read(String key);	
    }
    
    static class TransientLicenseStore implements LicenseStore {

    	/**
    	 * Lives only as long as the owning service instance.
    	 */
    	private Map<String, String> map = new HashMap<>();
    	
		@Override
		public void save(String key, String value) {
			map.put(key, value);
		}

		@Override
		public String read(String key) {
			return map.get(key);
		}
    }
    static class PersistentLicenseStore implements LicenseStore {
    	
		@Override
		public void save(String key, String value) throws AdminException {
			
	       try {
				// doPrivileged makes the preferences access run with this class's permissions when
				// a security manager is active. flush pushes the value to the backing store at
				// once, and any failure there comes back as PrivilegedActionException.
				AccessController.doPrivileged((PrivilegedExceptionAction<Void>)() ->  {
					Preferences preferences = Preferences.userRoot().node(LICENSE_PREFERENCES_NODE);
					preferences.put(key, value);
					preferences.flush();
					return null;
				});
			} catch (PrivilegedActionException e) {
				throw new AdminException("Error handling license key");
			}
		}

		@Override
		public String read(String key) {
			// Returns null for a key that was never saved, because null is passed as the default.
			return AccessController.doPrivileged((PrivilegedAction<String>)() -> Preferences.userRoot().node(LICENSE_PREFERENCES_NODE).get(key, null));			
		}
    }
    
}
