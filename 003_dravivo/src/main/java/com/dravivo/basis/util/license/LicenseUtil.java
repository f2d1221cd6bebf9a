package com.dravivo.basis.util.license;

import com.dravivo.basis.component.InternalCore;
import com.dravivo.basis.component.LocalComponent;
import com.dravivo.basis.conf.MxRuntimeConfiguration;
import com.dravivo.basis.impl.MxRuntimeImpl;
import com.dravivo.basis.session.User;
import com.dravivo.basis.util.license.LicenseEnums.UserLimitationType;
import com.dravivo.basis.util.license.callhome.LicenseService;
import com.dravivo.basis.util.license.callhome.LicenseServiceState;
import com.dravivo.basis.util.license.legacy.LegacyLicenseUtil;
import com.dravivo.m2ee.api.AdminException;
import com.dravivo.systemwideinterfaces.DravivoRuntimeException;

import scala.Function0;
import scala.compat.java8.functionConverterImpls.FromJavaSupplier;

/**
 * This class acts as a switcher to decide if we should use the 'old style' licenseUtil, that means the static
 * encrypted license information, or if we should use the Call Home feature, that means using the license
 * service to get the license information.
 */
public class LicenseUtil {

    private static LicenseUtil instance;

    private final LegacyLicenseUtil legacyLicenseUtil;
    private LicenseService licenseService;
    private final InternalCore core;
    private final MxRuntimeConfiguration runtimeConfiguration;

    /**
     * The license-server flag is re-read on every call, so it has to match the mode that
     * initializeLicense set up. Otherwise licenseService may still be null.
     */
    LicenseConfiguration getLicenseConfiguration() {
        if (runtimeConfiguration.useLicenseServer()) {
            return licenseService.getLicenseConfiguration();
        } else {
            return legacyLicenseUtil.getLicenseConfiguration();
        }
    }

    /**
     * The first call fixes the component and configuration; later calls get that same instance and
     * their arguments are ignored.
     */
    public static synchronized LicenseUtil getInstance(LocalComponent component,
            MxRuntimeConfiguration runtimeConfiguration) {
        if (instance == null) {
            instance = new LicenseUtil(component, runtimeConfiguration);
        }
        return instance;
    }

    LicenseUtil(LocalComponent component, MxRuntimeConfiguration runtimeConfiguration) {
        this.core = component.core();
        this.runtimeConfiguration = runtimeConfiguration;
        this.legacyLicenseUtil = LegacyLicenseUtil.getInstance(component, runtimeConfiguration);
    }

    public LegacyLicenseUtil getLegacyLicenseUtil() {
        return legacyLicenseUtil;
    }

    /**
     * Direct access to the call home license service.
     *
     * @return the callhome service
     */
    public LicenseService getCallHomeLicenseService() {
        return licenseService;
    }

    public boolean hasConcurrentUserRestrictions() {
        return getLicenseConfiguration().hasConcurrentUserRestrictions();
    }

    public boolean isDeveloperEdition() {
        return getLicenseConfiguration().isDeveloperEdition();
    }

    public void initializeLicense() throws AdminException {
        if (runtimeConfiguration.useLicenseServer()) {
            // Only this branch creates licenseService. Callers that use it without the server mode
            // get null.
            licenseService = LicenseService.apply(
                    new LicenseServiceState(core.createSystemContext(), runtimeConfiguration,
                            System.currentTimeMillis()));
            licenseService.start(core);
        } else {
            legacyLicenseUtil.initializeLicense();
        }
    }

    public void checkRuntimeDuration() {
        if (runtimeConfiguration.useLicenseServer()) {
            // A Java supplier is adapted to a Scala Function0, so the service reads the runtime
            // status each time it checks rather than once.
            FromJavaSupplier supplier = new FromJavaSupplier(() -> MxRuntimeImpl.getInstance().getStatus());
            licenseService.checkRuntimeDuration((Function0) supplier);
        } else {
            legacyLicenseUtil.checkRuntimeDuration();
        }
    }

    /**
     * Make sure that no more user sessions can be created than is allowed with the current license
     *
     * @param user
     *            session user
     */
    public void checkSession(User user) {
        // Admin sessions are never counted against the user limits.
        if (!user.isAdmin()) {
            checkUserLimitations(user.isAnonymous(), false);
        }
    }

    /**
     * Check whether the maximum number of users hasn't been exceeded.
     *
     * @param lookingForAnonymous
     *            Whether the (extra) user is anonymous
     * @param lookingForNamed
     *            Whether the (extra) user is named
     */
    protected void checkUserLimitations(boolean lookingForAnonymous, boolean lookingForNamed) {
        checkUserLimitations(lookingForAnonymous, lookingForNamed, 1);
    }

    /**
     * Check whether the maximum number of users hasn't been exceeded.
     *
     * @param lookingForAnonymous
     *            Whether the (extra) user is anonymous
     * @param lookingForNamed
     *            Whether the (extra) user is named or not
     * @param userCount
     *            The number of (extra) users that should be added
     */
    public void checkUserLimitations(boolean lookingForAnonymous, boolean lookingForNamed, int userCount) {
        checkUserLimitations(lookingForAnonymous, lookingForNamed, userCount, getLicenseConfiguration());
    }

    /**
     * Check whether the maximum number of users hasn't been exceeded.
     *
     * @param lookingForAnonymous
     *            Whether the (extra) user is anonymous
     * @param lookingForNamed
     *            Whether the (extra) user is named or not
     * @param userCount
     *            The number of (extra) users that should be added
     */
    public void checkUserLimitations(boolean lookingForAnonymous, boolean lookingForNamed, int userCount,
            LicenseConfiguration licenseConfig) {
        // A count of zero or below adds no users, so nothing is checked.
        if (userCount <= 0) {
            return;
        }

        // The developer edition caps concurrent sessions at 6, whatever the limitations say. This
        // cap applies even in license test mode.
        if (licenseConfig.isDeveloperEdition() && core.getNumberConcurrentSessions() >= 6) {
            throw new LicenseRuntimeException(
                    "Maximum number of sessions exceeded! (You are currently using a trial license)");
        }

        // Outside test mode, the developer edition skips the per-type limits below.
        if (licenseConfig.isDeveloperEdition() && !licenseConfig.inLicenseTestMode()) {
            return;
        }

        boolean separateAnonymous = licenseConfig.license().SeparateAnonymousUsers();

        // Iterate over all limitations and check whether adding an (named) user
        // violates that limit
        for (UserLimitation limitation : licenseConfig.getUserLimitationsAsJava()) {

            final UserLimitationType limitationType = limitation.limitationType();

            // For an anonymous user, only the anonymous limit applies when anonymous users are
            // counted separately. Otherwise both the anonymous and the concurrent limits apply.
            if (!lookingForAnonymous
                    || (separateAnonymous ? limitationType == UserLimitationType.CONCURRENT_ANONYMOUS
                            : limitationType == UserLimitationType.CONCURRENT_ANONYMOUS
                                    || limitationType == UserLimitationType.CONCURRENT)) {
                // The anonymous limit is skipped when the user being added is not anonymous.
                if (limitationType != UserLimitationType.CONCURRENT_ANONYMOUS || lookingForAnonymous) {
                    // When adding a named user, only the NAMED limitation is checked.
                    if (limitationType == UserLimitationType.NAMED || !lookingForNamed) {

                        Integer numberOfAllowedUsers = limitation.numberOfAllowedUsers();
                        long numberOfUsersForLimitationType = getNumberOfUsers(limitationType);

                        // Without separate anonymous users, the 'concurrent'
                        // limitation type also counts the anonymous users
                        if (!separateAnonymous && limitationType == UserLimitationType.CONCURRENT) {
                            numberOfUsersForLimitationType += getNumberOfUsers(UserLimitationType.CONCURRENT_ANONYMOUS);
                        }

                        // The extra users count toward NAMED only when a named user is being
                        // added. For other types they are always added.
                        if (!(limitationType == UserLimitationType.NAMED && !lookingForNamed)) {
                            numberOfUsersForLimitationType += userCount;
                        }

                        // Exceeding means strictly more than allowed. For example, with 10 allowed
                        // and 9 current, adding 1 gives 10, which passes, while adding 2 throws.
                        if (numberOfUsersForLimitationType > numberOfAllowedUsers) {
                            throw new LicenseRuntimeException("Maximum number of users was exceeded, this license "
                                    + "allows " + numberOfAllowedUsers + " users for limitation type '" + limitationType
                                    + "'");
                        }
                    }
                }
            }
        }
    }

    private long getNumberOfUsers(UserLimitationType type) {
        if (type == UserLimitationType.NAMED) {
            return core.getNamedUserCount();
        } else if (type == UserLimitationType.CONCURRENT) {
            return core.getConcurrentUserCount(false);
        } else if (type == UserLimitationType.CONCURRENT_ANONYMOUS) {
            return core.getConcurrentUserCount(true);
        } else {
            // Any limitation type other than these three fails the check instead of being skipped.
            throw new DravivoRuntimeException("Unknown user limitation type '" + type + "'");
        }
    }
}
