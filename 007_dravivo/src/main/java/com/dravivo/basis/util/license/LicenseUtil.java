/*
 * Routes licensing work to one of two back ends, chosen once in the constructor from the runtime
 * configuration: a license-server service or a legacy license helper. Only the field for the
 * chosen back end is assigned and the other stays null, so the two getters return null for the
 * path not taken. License queries and initialization branch on the same configuration flag on each
 * call, while the runtime-duration check is bound to a Runnable up front. The user-limit check
 * combines the active license configuration with the core's live user counts and throws
 * LicenseRuntimeException when the requested extra users would pass a limit.
 */
package com.dravivo.basis.util.license;

import com.dravivo.basis.component.InternalCore;
import com.dravivo.basis.component.LocalComponent;
import com.dravivo.basis.conf.MxRuntimeConfiguration;
import com.dravivo.basis.session.User;
import com.dravivo.basis.util.license.callhome.LicenseService;
import com.dravivo.basis.util.license.callhome.LicenseServiceState;
import com.dravivo.basis.util.license.legacy.LegacyLicenseUtil;
import com.dravivo.m2ee.api.AdminException;
import com.dravivo.systemwideinterfaces.DravivoRuntimeException;

import scala.Function0;
import scala.compat.java8.functionConverterImpls.FromJavaSupplier;

public class LicenseUtil {
    private LegacyLicenseUtil legacyLicenseUtil;
    private LicenseService licenseService;
    private final InternalCore core;
    private final MxRuntimeConfiguration runtimeConfiguration;
    private final Runnable checkRuntimeDurationMethod;

    /**
     * The flag is read again on each call, so it has to give the same answer the constructor saw;
     * otherwise this dereferences the null field of the branch that was not taken.
     */
    LicenseConfiguration getLicenseConfiguration() {
        return this.runtimeConfiguration.useLicenseServer()
          ? this.licenseService.getLicenseConfiguration()
          : this.legacyLicenseUtil.getLicenseConfiguration();
    }

    public LicenseUtil(final LocalComponent localComponent, final MxRuntimeConfiguration runtimeConfiguration) {
        this.core = localComponent.core();
        this.runtimeConfiguration = runtimeConfiguration;
        if (runtimeConfiguration.useLicenseServer()) {
            this.licenseService = LicenseService.apply(new LicenseServiceState(localComponent, runtimeConfiguration, System.currentTimeMillis()));
            // The lambda calls getStatus only when the service invokes the function, so each
            // duration check sees the current runtime status rather than the status at
            // construction time.
            final FromJavaSupplier fn = new FromJavaSupplier(() -> localComponent.runtime().getStatus());
            // Binding the branch here lets checkRuntimeDuration just run the Runnable without
            // testing the configuration again.
            this.checkRuntimeDurationMethod = () -> this.licenseService.checkRuntimeDuration(localComponent.runtime(), (Function0) fn);
        } else {
            this.legacyLicenseUtil = LegacyLicenseUtil.getInstance(localComponent.core(), localComponent.runtime(), runtimeConfiguration);
            this.checkRuntimeDurationMethod = this.legacyLicenseUtil::checkRuntimeDuration;
        }
    }

    public LegacyLicenseUtil getLegacyLicenseUtil() {
        return this.legacyLicenseUtil;
    }

    public LicenseService getCallHomeLicenseService() {
        return this.licenseService;
    }

    public boolean hasConcurrentUserRestrictions() {
        return this.getLicenseConfiguration().hasConcurrentUserRestrictions();
    }

    public boolean isDeveloperEdition() {
        return this.getLicenseConfiguration().isDeveloperEdition();
    }

    public void initializeLicense() throws AdminException {
        if (this.runtimeConfiguration.useLicenseServer()) {
            this.licenseService.start(this.core);
        } else {
            this.legacyLicenseUtil.initializeLicense();
        }
    }

    public void checkRuntimeDuration() {
        this.checkRuntimeDurationMethod.run();
    }

    public void checkSession(User user) {
        // Admins skip all limits. A non-admin is checked as one extra user, with the anonymous
        // flag passed as whenNamedUser and userIsNamed set to false.
        if (!user.isAdmin()) {
            checkUserLimitations(user.isAnonymous(), false);
        }
    }

    protected void checkUserLimitations(boolean whenNamedUser, boolean userIsNamed) {
        this.checkUserLimitations(whenNamedUser, userIsNamed, 1);
    }

    public void checkUserLimitations(boolean whenNamedUser, boolean userIsNamed, int deltaUsers) {
        this.checkUserLimitations(whenNamedUser, userIsNamed, deltaUsers, this.getLicenseConfiguration());
    }

    public void checkUserLimitations(boolean whenNamedUser, boolean userIsNamed, int deltaUsers, LicenseConfiguration licenseConfiguration) {
        // A delta of zero or less returns before any check, including the developer-edition
        // session cap below.
        if (deltaUsers <= 0) {
            return;
        }
        // This compares the current session count, without the delta, against a fixed cap of 5.
        // Outside license test mode a developer edition goes no further.
        if (licenseConfiguration.isDeveloperEdition() && core.getNumberConcurrentSessions() > 5) {
            throw new LicenseRuntimeException("Maximum number of sessions exceeded! (You are currently using a trial license)");
        }
        if (licenseConfiguration.isDeveloperEdition() && !licenseConfiguration.inLicenseTestMode()) {
            return;
        }

        boolean separateAnonymousUsers = licenseConfiguration.license().SeparateAnonymousUsers();

        for (final UserLimitation userLimitation : licenseConfiguration.getUserLimitationsAsJava()) {
            final LicenseEnums.UserLimitationType limitationType = userLimitation.limitationType();
            // With whenNamedUser set, only CONCURRENT_ANONYMOUS is checked when anonymous users
            // are counted separately; otherwise CONCURRENT_ANONYMOUS and CONCURRENT are both
            // checked. Without it, every type except CONCURRENT_ANONYMOUS is checked.
            if (whenNamedUser) {
                if (separateAnonymousUsers
                        ? limitationType != LicenseEnums.UserLimitationType.CONCURRENT_ANONYMOUS
                        : (limitationType != LicenseEnums.UserLimitationType.CONCURRENT_ANONYMOUS
                            && limitationType != LicenseEnums.UserLimitationType.CONCURRENT)) {
                    continue;
                }
            } else if (limitationType == LicenseEnums.UserLimitationType.CONCURRENT_ANONYMOUS) {
                continue;
            }
            // A named user is tested only against NAMED limitations.
            if (limitationType != LicenseEnums.UserLimitationType.NAMED && userIsNamed) {
                continue;
            }

            Integer numberOfAllowedUsers = userLimitation.numberOfAllowedUsers();

            long usersInTest = getNumberOfUsers(limitationType);
            // When anonymous users are not counted separately, the CONCURRENT limit covers both
            // pools. For example, 6 concurrent users, 3 anonymous users and a delta of 1 give 10,
            // which passes a limit of 10; one more user throws.
            if (!separateAnonymousUsers && limitationType == LicenseEnums.UserLimitationType.CONCURRENT) {
                usersInTest += getNumberOfUsers(LicenseEnums.UserLimitationType.CONCURRENT_ANONYMOUS);
            }
            // For a NAMED limitation the delta counts only when the user is named, because other
            // users do not add to the named count.
            if (limitationType != LicenseEnums.UserLimitationType.NAMED || userIsNamed) {
                usersInTest += deltaUsers;
            }

            if (usersInTest > numberOfAllowedUsers) {
                throw new LicenseRuntimeException("Maximum number of users was exceeded, this license allows "
                        + numberOfAllowedUsers + " users for limitation type '" + limitationType + "'");
            }
        }
    }

    /**
     * Maps each limitation type to its live counter on the core. A type with no counter here
     * throws rather than being skipped.
     */
    private long getNumberOfUsers(final LicenseEnums.UserLimitationType limitationType) {
        if (limitationType == LicenseEnums.UserLimitationType.NAMED) {
            return core.getNamedUserCount();
        } else if (limitationType == LicenseEnums.UserLimitationType.CONCURRENT) {
            return core.getConcurrentUserCount(false);
        } else if (limitationType == LicenseEnums.UserLimitationType.CONCURRENT_ANONYMOUS) {
            return core.getConcurrentUserCount(true);
        } else {
            throw new DravivoRuntimeException("Unknown user limitation type '" + limitationType + "'");
        }
    }
}
