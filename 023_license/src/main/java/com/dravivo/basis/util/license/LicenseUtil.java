package com.dravivo.basis.util.license;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.dravivo.basis.action.ActionFactory;
import com.dravivo.basis.action.Context;
import com.dravivo.basis.component.InternalCore;
import com.dravivo.basis.component.LocalComponent;
import com.dravivo.basis.conf.MxRuntimeConfiguration;
import com.dravivo.basis.impl.MxRuntimeImpl;
import com.dravivo.basis.impl.ScalaInterop;
import com.dravivo.basis.session.User;
import com.dravivo.basis.util.license.callhome.LicenseCallHome;
import com.dravivo.logging.ILogNode;
import com.dravivo.m2ee.api.AdminException;
import com.dravivo.m2ee.api.IMxRuntime;
import com.dravivo.systemwideinterfaces.DravivoRuntimeException;
import com.dravivo.systemwideinterfaces.core.IContext;

import java.nio.charset.StandardCharsets;
import java.security.AccessController;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;

import scala.Option;

public class LicenseUtil {

    private static final String LICENSE_PREFERENCES_NODE = "/com/dravivo/core";
    public static final String DRAVIVO_RUNTIME_LICENSE_TYPE = "Dravivo.Runtime.LicenseType";
    /**
     * Start of the trial run time, compared against DEVELOPER_EDITION_TIME in
     * checkRuntimeDuration. The limit is drawn once when the class loads and lies between two
     * hours and just under four hours.
     */
    private long beginTime = System.currentTimeMillis();
    // trial run time: two hours plus a random amount of up to two more hours
    private static final long DEVELOPER_EDITION_TIME = (long) (Math.random() * 2 * 60 * 60 * 1000) + 2 * 60 * 60 * 1000;

    public enum Mode {
        TESTING, ACCEPTANCE, PRODUCTION
    }

    public enum UserLimitationType {
        NAMED, CONCURRENT, CONCURRENT_ANONYMOUS
    }

    public enum UserAmountType {
        SPECIFIED, UNLIMITED
    }

    public enum LicenseType {
        SUBSCRIPTION, PERPETUAL
    }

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

    private volatile boolean isDeveloperEdition = true;
    private volatile boolean inLicenseTestMode = false;
    private volatile HashMap<String, Object> licenseInformation = Maps.newHashMap();

    private static LicenseUtil instance;

    private final LocalComponent component;

    private final InternalCore core;
    private final ILogNode logger;
    private final MxRuntimeConfiguration runtimeConfiguration;

    /**
     * Only the first call builds the instance. Arguments passed to later calls are ignored.
     */
    public static synchronized LicenseUtil getInstance(
            LocalComponent component,
            MxRuntimeConfiguration runtimeConfiguration
    ) {
        if (instance == null) {
            instance = new LicenseUtil(component, runtimeConfiguration);
        }
        return instance;
    }


    LicenseUtil(LocalComponent component, MxRuntimeConfiguration runtimeConfiguration) {
        this.component = component;
        this.core = component.core();
        this.runtimeConfiguration = runtimeConfiguration;
        this.logger = core.getLogger("Core");
    }

    /**
     * Initialized the license.
     */
    public void initializeLicense() throws AdminException {
        // The presence of a license server URL alone selects the call-home model. Otherwise the
        // key stored in the preferences is used.
        if (this.useCallHomeLicenseModel()) {
            this.initializeCallHomeLicense();
        } else {
            this.initializeLegacyLicense();
        }
    }

    private boolean useCallHomeLicenseModel() {
        return this.runtimeConfiguration.licenseServerURL() != null;
    }

    private void initializeLegacyLicense() throws AdminException {
        try {
            LicenseVerifier verifier = new LicenseVerifier(this);
            // Load license from preferences and reset flag on successful verification
            verifier.verifyAndRefreshLicenseInformation(logger, getLicenseKey());
        } catch (Exception e) {
            logger.error("Reading the license key failed.", e);
            throw new AdminException("Reading the license key failed.", 10, e);
        }
        if (isDeveloperEdition) {
            logger.warn("The runtime has been started using a trial license, " +
                    "the framework will be terminated when the maximum time is exceeded!");
        }
    }

    private void initializeCallHomeLicense() throws AdminException {
        try {
            LicenseCallHome.configureStartUpMode(
                    this.logger,
                    this,
                    this.runtimeConfiguration,
                    this.component.connectionBus().getSystemProperty(DRAVIVO_RUNTIME_LICENSE_TYPE));
            // The startup check runs before the daily schedule is set up. If it throws, no daily
            // check is scheduled and initialization fails with an AdminException.
            this.checkLicenseOnStart();

            final long minutesBetweenChecks = this.determineDelayTillNextScheduleMoment();

            // The first call-home check runs after that delay, then every 1440 minutes. The
            // scheduled check passes a no-op where the startup check passes the hourly reschedule,
            // so only the startup path can chain hourly retries.
            this.core.scheduleAtFixedRate(
                    ActionFactory.createAction(
                            this.core.createSystemContext(),
                            (Consumer<IContext>) (context) -> LicenseCallHome.verifyLicense(
                                    (Context) context,
                                    this.runtimeConfiguration,
                                    this.logger,
                                    this,
                                    ScalaInterop.asFunction1(this::storeLicenseType),
                                    ScalaInterop.asNoopFunction0()
                            )
                    ),
                    minutesBetweenChecks,
                    TimeUnit.DAYS.toMinutes(1),
                    TimeUnit.MINUTES
            );
        } catch (Exception e) {
            logger.error("Initializing the call-home license failed.", e);
            throw new AdminException(
                    "Reading the license key failed.", 10, e);

        }
    }

    /**
     * Hands rescheduleInOneHour to the verification as its second callback. Each rescheduled run
     * goes through this same method again, so retries keep chaining one hour apart for as long as
     * that callback is invoked.
     */
    private void checkLicenseOnStart() {
        LicenseCallHome.verifyLicense(
                this.core.createSystemContext(),
                this.runtimeConfiguration,
                this.logger,
                this,
                ScalaInterop.asFunction1(this::storeLicenseType),
                ScalaInterop.asFunction0(this::rescheduleInOneHour));
    }

    private void rescheduleInOneHour() {
        this.core.schedule(
                ActionFactory.createAction(
                        this.core.createSystemContext(),
                        (Runnable) this::checkLicenseOnStart),
                1,
                TimeUnit.HOURS);
    }

    private void storeLicenseType(String licenseType) {
        this.component.connectionBus().setSystemProperty(
                DRAVIVO_RUNTIME_LICENSE_TYPE,
                Option.apply(licenseType)
        );
    }

    /**
     * Picks a random moment 0 to 119 minutes after the coming midnight and returns the minutes
     * until then. For example, at 22:00 with a draw of 30, the target is 00:30 and the result is
     * 150. Seconds are truncated by the integer division, so the result may be up to a minute
     * early.
     */
    private long determineDelayTillNextScheduleMoment() {
        final int minutesAfterMidnight = new Random().nextInt(120);
        LocalDateTime nextMidnightPlusSomeMinutes = LocalDateTime
                .of(LocalDate.now(), LocalTime.MIDNIGHT)
                .plusDays(1)
                .plusMinutes(minutesAfterMidnight);
        return Duration.between(LocalDateTime.now(), nextMidnightPlusSomeMinutes).getSeconds() / 60;
    }

    private String getOrGenerateLicenseID() throws LicenseVerificationException {
        if (this.useCallHomeLicenseModel()) {
            // In the call-home model the ID is derived from configuration instead of being stored.
            // It takes the form secret#environment#projectId, with an empty string in place of a
            // missing secret or environment name.
            return String.format(
                    "%s#%s#%s",
                    Optional.ofNullable(runtimeConfiguration.subscriptionSecret()).orElse(""),
                    Optional.ofNullable(runtimeConfiguration.environmentName()).orElse(""),
                    this.component.projectStore().getProject().getId().toString()
            );
        }

        // In the legacy model a random UUID is generated once and persisted in the user
        // preferences, so later calls return the same ID.
        String licenseID = getLicenseId();
        if (licenseID == null) {
            licenseID = UUID.randomUUID().toString();
            setLicenseId(licenseID);
        }

        return licenseID;
    }

    /**
     * Hashes the given license ID with SHA-1 and returns the result Base64 encoded
     */
    static String hashLicenseID(String licenseID) throws NoSuchAlgorithmException {
        // SHA-1 always produces 20 bytes, which Base64 encodes to 28 characters including one
        // padding character.
        MessageDigest md = MessageDigest.getInstance("SHA-1");

        return new String(Base64.encodeBase64(md.digest(licenseID.getBytes(StandardCharsets.UTF_8))));
    }

    /**
     * Verify the license and terminate the runtime if application runs in developer edition mode and maximum time has
     * been exceeded
     */
    public void checkRuntimeDuration() {
        // The limit is enforced only while the runtime reports RUNNING, so it never applies during
        // startup or shutdown.
        if (isDeveloperEdition && IMxRuntime.RuntimeState.RUNNING == MxRuntimeImpl.getInstance().getStatus()) {
            if (System.currentTimeMillis() - beginTime >= DEVELOPER_EDITION_TIME) {
                // add additional thirty seconds to ensure the message below will be printed only once
                beginTime += 30000;
                logger.info("Maximum run time exceeded, framework is now terminating");
                //If shutdown throws, still call exit!
                try {
                    MxRuntimeImpl.getInstance().shutdown();
                } finally {
                    // Runs even when shutdown throws, so the process always exits once the limit
                    // is reached.
                    System.exit(0);
                }
            }
        }
    }

    /**
     * Verify the license and throw a LicenseRuntimeException if application runs in developer edition mode and maximum
     * number of sessions has been exceeded
     */
    public void checkSession(User currentUser) {
        if (!currentUser.isAdmin()) {
            checkUserLimitations(currentUser.isAnonymous(), false);
        }
    }

    /**
     * Check if we are still within the limits of the users with the given properties.
     *
     * @param anonymous determines if we currently have a anonymous user
     * @param named     determines if this a named user
     */
    public void checkUserLimitations(boolean anonymous, boolean named) {
        checkUserLimitations(anonymous, named, 1);
    }
    /**
     * Check if we are still within the limits of the users with the given properties, and by trying to add the given amount of new sessions.
     *
     * @param anonymous determines if we currently have a anonymous user
     * @param named     determines if this a named user
     * @param newSessions the amount of new sessions that we want to add (these sessions don't have to exist yet)
     */
    @SuppressWarnings("unchecked")
    public void checkUserLimitations(boolean anonymous, boolean named, int newSessions) {
        // A zero or negative count returns before even the trial session cap is checked.
        if (newSessions <= 0) {
            // No point to check for users limitations if we are not adding any new sessions.
            return;
        }
        // While no verified license is present, six or more concurrent sessions block any new
        // session. This applies whatever the test mode or the user limitations are.
        if (this.isDeveloperEdition && this.core.getNumberConcurrentSessions() >= 6) {
            throw new LicenseRuntimeException(
                    "Maximum number of sessions exceeded! (You are currently using a trial license)");
        }
        // Without a verified license the per-limitation checks below run only in license test
        // mode. Otherwise the six-session cap above is the only limit.
        if (this.isDeveloperEdition && !this.inLicenseTestMode) {
            return;
        }
        if (!this.licenseInformation.containsKey(USER_LIMITATIONS)) {
            throw new DravivoRuntimeException("Invalid license data");
        }
        // Unboxed from the license data, so a verified license must supply this entry along with
        // USER_LIMITATIONS.
        boolean separateAnonymousUsers = (Boolean) this.licenseInformation.get(SEPARATE_ANONYMOUS_USERS);
        for (UserLimitation userLimitation : (List<UserLimitation>) this.licenseInformation.get(USER_LIMITATIONS)) {
            // Limitations with an UNLIMITED amount type never restrict anything.
            if (userLimitation.getAmountType() != UserAmountType.SPECIFIED) {
                continue;
            }
            UserLimitationType limitationType = userLimitation.getUserLimitationType();
            // Anonymous users are checked against CONCURRENT_ANONYMOUS only when counts are
            // separate. Otherwise they are checked against both concurrent types.
            if (anonymous) {
                // anonymous users are always counted in the total amount of concurrent users as well
                if (separateAnonymousUsers) {
                    // in case the license-model has a separate count for anonymous users, skip the other checks
                    if (limitationType != UserLimitationType.CONCURRENT_ANONYMOUS) {
                        continue;
                    }
                } else if (!(limitationType == UserLimitationType.CONCURRENT_ANONYMOUS ||
                        limitationType == UserLimitationType.CONCURRENT)) {
                    continue;
                }
            } else {
                // if user is not anonymous, never check for anonymous user concurrency
                if (limitationType == UserLimitationType.CONCURRENT_ANONYMOUS) {
                    continue;
                }
            }
            // if limitation isn't named, check for named users only
            if (limitationType != UserLimitationType.NAMED && named) {
                continue;
            }
            Integer allowedNumberOfUsers = userLimitation.getAllowedNumberOfUsers();

            long userCount = getNumberOfUsers(limitationType);
            /*
             * A check could be made here that verifies that the number of anonymous users does not exceed the number of concurrent
             * users in case two limitations have been specified ('SeparateAnonymousUsers' equal to true). However, as this verification
             * could be lower then the actual number of anonymous users, we decided to add this count with CONCURRENT users.
             */
            if (!separateAnonymousUsers && limitationType == UserLimitationType.CONCURRENT) {
                // add anonymous count to active user count
                userCount += getNumberOfUsers(UserLimitationType.CONCURRENT_ANONYMOUS);
            }
            // if so far named, then the current session being checking is already part of the named user count
            if (limitationType != UserLimitationType.NAMED || named) {
                // Use the caller-specified amount of new sessions, so that the concurrent count
                // reflects the fact that more than one new session would be added.
                userCount += newSessions;
            }
            if (userCount > allowedNumberOfUsers) {
                throw new LicenseRuntimeException("Maximum number of users was exceeded, this license allows "
                        + allowedNumberOfUsers + " users for limitation type '"
                        + limitationType + "'");
            }
        }
    }

    /**
     * Maps each limitation type to its live counter. The final branch is reached only for a null
     * type.
     */
    private long getNumberOfUsers(UserLimitationType limitationType) {
        if (limitationType == UserLimitationType.NAMED) {
            return core.getNamedUserCount();
        } else if (limitationType == UserLimitationType.CONCURRENT) {
            return core.getConcurrentUserCount(false);
        } else if (limitationType == UserLimitationType.CONCURRENT_ANONYMOUS) {
            return core.getConcurrentUserCount(true);
        } else {
            throw new DravivoRuntimeException("Unknown user limitation type '" + limitationType + "'");
        }

    }

    public void addLicenseInfoEntry(String key, Object value) {
        this.licenseInformation.put(key, value);
    }

    /**
     * Set license to 'verified'. By default no license is verified.
     **/
    public void setVerified(boolean verified) {
        // Verified and developer edition are kept as exact opposites.
        isDeveloperEdition = !verified;
    }

    /**
     * Set license mode to 'test'. By default no testing mode is enabled.
     **/
    public void setInLicenseTestMode(boolean inLicenseTestMode) {
        this.inLicenseTestMode = inLicenseTestMode;
    }

    /**
     * @return Hashed version of the current licenseID, ensures a license id is set if not present yet
     * @throws LicenseVerificationException thrown when license id cannot be obtained or cannot be persisted
     */
    public String getHashedLicenseID() throws LicenseVerificationException {
        // SHA-1 is required on the platform, so the catch only guards the checked exception.
        try {
            return hashLicenseID(getOrGenerateLicenseID());
        } catch (NoSuchAlgorithmException e) {
            throw new LicenseVerificationException("Couldn't get license ID", e);
        }
    }

    /**
     * @return all the user limitations
     */
    @SuppressWarnings("unchecked")
    public List<UserLimitation> getUserLimitations() {
        // Returns a new empty list when no limitations are loaded, so callers can iterate over the
        // result without a null check.
        if (licenseInformation.containsKey(USER_LIMITATIONS)) {
            return (List<UserLimitation>) licenseInformation.get(USER_LIMITATIONS);
        } else {
            return Lists.newArrayList();
        }
    }

    public LicenseType getLicenseType() {
        return (LicenseType) licenseInformation.get(LICENSE_TYPE);
    }

    public Date getExpirationDate() {
        return (Date) licenseInformation.get(EXPIRATION_DATE);
    }

    public Mode getLicenseMode() {
        return (Mode) licenseInformation.get(LICENSE_MODE);
    }

    public boolean isDeveloperEdition() {
        return isDeveloperEdition;
    }

    /**
     * The trial clock restarts only when a verified license is being dropped. Clearing again while
     * already unverified keeps the original start time, so the trial run time is not extended.
     */
    public void clearLicenseInformation() {
        if (!isDeveloperEdition) {
            beginTime = System.currentTimeMillis();
        }
        isDeveloperEdition = true;
        inLicenseTestMode = false;
        // Replaces the map rather than emptying it. Readers of the volatile field then see either
        // the old map or the new empty one, never a half-cleared map.
        licenseInformation = Maps.newHashMap();
    }

    private String getLicenseId() {
        return AccessController.doPrivileged(getGetValueFromPreferencesAction("id"));
    }

    private void setLicenseId(String id) throws LicenseVerificationException {
        try {
            AccessController.doPrivileged(getSetValueInPreferencesAction("id", id));
        } catch (PrivilegedActionException e) {
            throw new LicenseVerificationException("Error handling license key", e.getException());
        }
    }

    /**
     * @return The license key in the preferences
     */
    public String getLicenseKey() {
        return AccessController.doPrivileged(getGetValueFromPreferencesAction("license_key"));
    }

    /**
     * Verify a license key and store it in the preferences
     *
     * @param licenseKey The license key to be set
     * @throws AdminException If the license key is invalid or there was an error in the preferences
     */
    public void verifyAndSetLicenseKey(String licenseKey) throws AdminException {
        LicenseVerifier verifier;
        try {
            verifier = new LicenseVerifier(this);
            // A blank key skips verification and is stored as given. Any other key must pass
            // verification before it is stored.
            if (!StringUtils.isBlank(licenseKey)
                && !verifier.verify(logger, licenseKey)) {
                throw new LicenseVerificationException("License key is not valid for this server.");
            }
            setLicenseKey(licenseKey);
        } catch (LicenseVerificationException e) {
            throw new AdminException("Error handling license key", e);
        }
    }

    /**
     * Stores the license key in the preferences
     *
     * @param licenseKey The license key to be set
     */
    public void setLicenseKey(String licenseKey) throws AdminException {
        try {
            AccessController.doPrivileged(getSetValueInPreferencesAction("license_key", licenseKey));
        } catch (PrivilegedActionException e) {
            throw new AdminException("Error handling license key");
        }
    }

    private static PrivilegedAction<String> getGetValueFromPreferencesAction(final String key) {
        return new PrivilegedAction<String>() {
            @Override
            public String run() {
                // Returns null when no value is stored under the key. getOrGenerateLicenseID
                // relies on that null to decide whether to create an ID.
                return Preferences.userRoot().node(LICENSE_PREFERENCES_NODE).get(key, null);
            }
        };
    }

    private static PrivilegedExceptionAction<Object> getSetValueInPreferencesAction(final String key,
            final String value) {
        return new PrivilegedExceptionAction<Object>() {
            @Override
            public Object run() throws BackingStoreException {
                Preferences node = Preferences.userRoot().node(LICENSE_PREFERENCES_NODE);
                node.put(key, value);
                // Flushes right away so the value reaches the backing store before the call
                // returns. Storage errors surface as BackingStoreException.
                node.flush();
                return null;
            }
        };
    }

}
