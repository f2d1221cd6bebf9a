/*
 * Keeps the legacy license state: which license configuration is active, a stored license key and
 * a generated license id, with a trial run-time limit enforced on top. A single shared instance,
 * created by getInstance, picks a LicenseStore once: Preferences-backed when the configuration
 * asks for persistence, otherwise an in-memory map. initializeLicense reads the stored key and
 * hands it to a LicenseVerifier. verifyAndSetLicenseKey verifies a new key before saving it. The
 * active configuration starts as UNLICENSED and is replaced through configureLicenseMode or reset
 * by clearLicenseInformation. checkRuntimeDuration must be polled for the trial limit to take
 * effect.
 */
package com.dravivo.basis.util.license.legacy;

import com.dravivo.basis.component.InternalCore;
import com.dravivo.basis.component.LocalComponent;
import com.dravivo.basis.conf.MxRuntimeConfiguration;
import com.dravivo.basis.impl.MxRuntimeImpl;
import com.dravivo.basis.util.license.LicenseConfiguration;
import com.dravivo.basis.util.license.LicenseEnums;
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

public class LegacyLicenseUtil {

    private static final String LICENSE_PREFERENCES_NODE = "/com/dravivo/core";

    // for the developer edition, generate a terminate time between 2 and 4 hours
    private long beginTime = System.currentTimeMillis();
    /**
     * Computed once when the class loads and shared by every instance, so the limit is fixed for
     * the life of the JVM; for example a random value of 0.25 gives 1,800,000 + 7,200,000 =
     * 9,000,000 ms, which is 2.5 hours.
     */
    private static final long DEVELOPER_EDITION_TIME = (long) (Math.random() * 2 * 60 * 60 * 1000) + (60 * 60 * 2000);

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
    public static final String MOBILE = "Mobile";
    public static final String LICENSE_ID = "LicenseID";

    private static LegacyLicenseUtil instance;

    private final LocalComponent component;

    private final InternalCore core;

    private final ILogNode logger;

    private final LicenseStore licenseStore;

    /**
     * Volatile so that a configuration swapped in by configureLicenseMode or
     * clearLicenseInformation is seen by other threads without locking; it stays UNLICENSED until
     * something replaces it.
     */
    private volatile LicenseConfiguration licenseConfiguration = LicenseConfiguration.UNLICENSED();

    LegacyLicenseUtil(LocalComponent component, MxRuntimeConfiguration config) {
        this.component = component;
        this.core = component.core();
        this.logger = core.getLogger("Core");

        // The store is fixed for the lifetime of this object; with the transient store the key and
        // id are lost when the process ends, so a fresh id is generated on the next run.
        licenseStore = config.usePersistentLicenseStore()
                ? new PersistentLicenseStore()
                : new TransientLicenseStore();
    }

    /**
     * Only the first call's component and configuration are used; later calls return the existing
     * instance and ignore their arguments.
     */
    public static synchronized LegacyLicenseUtil getInstance(LocalComponent component,
            MxRuntimeConfiguration config) {
        if (instance == null) {
            instance = new LegacyLicenseUtil(component, config);
        }
        return instance;
    }

    /**
     * Verifies the stored license key and logs a failure before rethrowing it.
     *
     * @throws AdminException
     */
    public void initializeLicense() throws AdminException {
        initializeLegacyLicense();
    }

    private void initializeLegacyLicense() throws AdminException {
        // Any exception from verification, including a failure to read the stored key, is logged
        // and rethrown as AdminException with code 10, so the trial warning below is reached only
        // after verification succeeded.
        try {
            LicenseVerifier verifier = new LicenseVerifier(this);
            verifier.verifyAndRefreshLicenseInformation(logger, getLicenseKey());
        } catch (Exception e) {
            logger.error("Reading the license key failed.", e);
            throw new AdminException("Reading the license key failed.", 10, e);
        }

        if (licenseConfiguration.isDeveloperEdition()) {
            logger.warn("The runtime has been started using a trial license, "
                    + "the framework will be terminated when the maximum time is exceeded!");
        }
    }

    /**
     * Gets the license id. If there is no license id yet, a random one is generated and saved in the license
     * store
     *
     * @throws LicenseVerificationException
     */
    private String getOrGenerateLicenseID() throws LicenseVerificationException {
        // A missing id is created once and saved, so later calls return the same id for as long as
        // the store keeps it.
        String id = getLicenseId();

        if (id == null) {
            id = UUID.randomUUID().toString();
            setLicenseId(id);
        }

        return id;
    }

    public LicenseConfiguration getLicenseConfiguration() {
        return licenseConfiguration;
    }

    public void configureLicenseMode(LicenseConfiguration licenseConfiguration) {
        this.licenseConfiguration = licenseConfiguration;
    }

    /**
     * Each call where the elapsed time since beginTime has reached DEVELOPER_EDITION_TIME while
     * the runtime is RUNNING starts a shutdown. Moving beginTime forward by 30 seconds first means
     * a poll within the next 30 seconds sees the elapsed time below the limit and does not start a
     * second shutdown.
     */
    public void checkRuntimeDuration() {
        // Only applies to the developer edition
        if (getLicenseConfiguration().isDeveloperEdition()) {
            // if the runtime is running, check how long it has been running
            if (IMxRuntime.RuntimeState.RUNNING == MxRuntimeImpl.getInstance().getStatus() &&
                    System.currentTimeMillis() - beginTime >= DEVELOPER_EDITION_TIME) {
                // if the runtime is running longer then the maximum time, gracefully terminate the framework
                // (giving the running VM threads 30 seconds to return)
                beginTime += 30 * 1000;
                logger.info("Maximum run time exceeded, framework is now terminating");
                try {
                    MxRuntimeImpl.getInstance().shutdown();
                } finally {
                    // Placed in finally so the process exits with status 0 even if shutdown
                    // throws.
                    System.exit(0);
                }
            }
        }
    }

    /**
     * The SHA-1 digest is 20 bytes, which Base64 turns into 28 characters ending in one padding
     * character; the same id always gives the same string.
     */
    static String hashLicenseID(String id) throws NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-1");
        return new String(Base64.encodeBase64(digest.digest(id.getBytes(StandardCharsets.UTF_8))));
    }

    /**
     * This may generate and save a new id as a side effect, so calling it changes the store the
     * first time.
     */
    public String getHashedLicenseID() throws LicenseVerificationException {
        try {
            return hashLicenseID(getOrGenerateLicenseID());
        } catch (NoSuchAlgorithmException nsae) {
            throw new LicenseVerificationException("Couldn't get license ID", nsae);
        }
    }

    /**
     * For a trial license the run clock is deliberately not reset here, so clearing the license
     * does not extend the trial's run time; other licenses restart the clock.
     */
    public void clearLicenseInformation() {
        if (!licenseConfiguration.isDeveloperEdition()) {
            beginTime = System.currentTimeMillis();
        }
        this.licenseConfiguration = LicenseConfiguration.UNLICENSED();
    }

    /**
     * The id and the license key share one store under the keys "id" and "license_key".
     */
    private String getLicenseId() {
        return licenseStore.read("id");
    }

    private void setLicenseId(String licenseID) throws LicenseVerificationException {
        try {
            licenseStore.save("id", licenseID);
        } catch (AdminException e) {
            throw new LicenseVerificationException("Error handling license key", e);
        }
    }

    public String getLicenseKey() {
        return licenseStore.read("license_key");
    }

    /**
     * These getters read the current configuration, so before a successful verification they
     * describe the UNLICENSED state.
     */
    public LicenseEnums.LicenseType getLicenseType() {
        return licenseConfiguration.license().LicenseType();
    }

    public Date getExpirationDate() {
        return licenseConfiguration.getExpirationDateAsJava();
    }

    public LicenseEnums.Mode getLicenseMode() {
        return licenseConfiguration.license().RuntimeMode();
    }

    /**
     * Tries to verify and store the given license key. A blank license key is stored without verification.
     *
     * @param licenseKey
     * @throws AdminException
     */
    public void verifyAndSetLicenseKey(String licenseKey) throws AdminException {
        try {
            LicenseVerifier verifier = new LicenseVerifier(this);

            // A blank key skips verification and is saved as given, overwriting any stored key. A
            // non-blank key that fails verification throws before saving, so the stored key is
            // unchanged. An AdminException from saving is not caught here and passes to the caller
            // unwrapped.
            if (!StringUtils.isBlank(licenseKey) && !verifier.verify(logger, licenseKey)) {
                throw new LicenseVerificationException("License key is not valid for this server.");
            }

            setLicenseKey(licenseKey);
        } catch (LicenseVerificationException e) {
            throw new AdminException("Error handling license key", e);
        }
    }

    private void setLicenseKey(String licenseKey) throws AdminException {
        licenseStore.save("license_key", licenseKey);
    }

    /**
     * Something that can save and retrieve the current license information.
     */
    interface LicenseStore {
        /**
         * Save information for a key.
         *
         * @param key
         *            the key to store the information under
         * @param value
         *            the value to be stored
         * @throws AdminException
         *             if saving the information fails
         */
        void save(String key, String value) throws AdminException;

        /**
         * Returns the stored value for a key, or null if the key is unknown.
         *
         * @param key
         * @return the value or null.
         */
        String read(String key);
    }

    /**
     * Provides in memory storage of the license information.
     */
    static class TransientLicenseStore implements LicenseStore {
        /**
         * Entries live only as long as this store object.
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

    /**
     * Uses {@link Preferences} to store the license info.
     */
    static class PersistentLicenseStore implements LicenseStore {
        @Override
        public void save(String key, String value) throws AdminException {
            try {
                // Runs with this code's own permissions when a security manager is active. flush
                // asks Preferences to write the value to its backing store immediately. A checked
                // exception from put or flush arrives wrapped in PrivilegedActionException and is
                // turned into AdminException.
                AccessController.doPrivileged(
                        (PrivilegedExceptionAction<Void>) () -> {
                            Preferences prefs = Preferences.userRoot()
                                    .node(LICENSE_PREFERENCES_NODE);
                            prefs.put(key, value);
                            prefs.flush();
                            return null;
                        });
            } catch (PrivilegedActionException exception) {
                throw new AdminException("Error handling license key");
            }
        }

        @Override
        public String read(String key) {
            // The null default makes an absent key return null, which is the LicenseStore contract
            // that getOrGenerateLicenseID relies on.
            return AccessController.doPrivileged(
                    (PrivilegedAction<String>) () ->
                            Preferences.userRoot()
                                    .node(LICENSE_PREFERENCES_NODE)
                                    .get(key, null));
        }
    }
}
