/*
 * Checks whether admitting times more users would break a license's per-type user limits, using
 * live counts from the shared LicenseContext. It throws LicenseRuntimeException as soon as one
 * limit would be exceeded and returns quietly otherwise.
 */
package com.dravivo.basis.util.license;

import com.dravivo.basis.util.license.LicenseEnums.UserLimitationType;
import com.dravivo.systemwideinterfaces.DravivoRuntimeException;

abstract class LicenseUtilBase {

    final LicenseContext licenseContext;

    public LicenseUtilBase(LicenseContext licenseContext) {
        this.licenseContext = licenseContext;
    }

    public void checkUserLimitations(boolean isUserAnonymous, boolean isUserConcurrent, int times, LicenseConfiguration license) {
        // A zero or negative count checks nothing.
        if (times <= 0) {
            return;
        }

        // Developer edition caps concurrent sessions at 6 regardless of test mode: with 6 already
        // open, the next check throws. Outside test mode, developer licenses then skip every
        // per-type limit.
        if (license.isDeveloperEdition() && licenseContext.numberOfConcurrentSessions() >= 6) {
            throw new LicenseRuntimeException("Maximum number of sessions exceeded! (You are currently using a trial license)");
        }

        if (license.isDeveloperEdition() && !license.inLicenseTestMode()) {
            return;
        }

        boolean separateAnonymousUsers = license.license().SeparateAnonymousUsers();

        for (UserLimitation limitation : license.getUserLimitationsAsJava()) {
            UserLimitationType type = limitation.limitationType();

            // When anonymous users are counted separately, an anonymous user is checked only
            // against CONCURRENT_ANONYMOUS; when they are combined, against CONCURRENT_ANONYMOUS
            // and CONCURRENT. NAMED limits never apply to anonymous users.
            if (isUserAnonymous && (separateAnonymousUsers ? type != UserLimitationType.CONCURRENT_ANONYMOUS : type != UserLimitationType.CONCURRENT_ANONYMOUS && type != UserLimitationType.CONCURRENT))
                continue;

            if (type == UserLimitationType.CONCURRENT_ANONYMOUS && !isUserAnonymous)
                continue;

            // Concurrent users are checked only against NAMED limits.
            if (type != UserLimitationType.NAMED && isUserConcurrent)
                continue;

            Integer allowedLimit = limitation.numberOfAllowedUsers();
            long currentUsage = getNumberOfUsers(type);

            // If concurrent anonymous users and concurrent users are combined
            // into one count, include the anonymous users in the current usage.
            if (!separateAnonymousUsers && type == UserLimitationType.CONCURRENT) {
                currentUsage += getNumberOfUsers(UserLimitationType.CONCURRENT_ANONYMOUS);
            }

            // times is added except when a non-concurrent user meets a NAMED limit, where the
            // current count is compared alone. E.g. with combined counting, a CONCURRENT limit of
            // 10, 7 concurrent plus 2 anonymous users and times 1, the usage of 10 passes; one
            // more user makes 11 and throws.
            if (type != UserLimitationType.NAMED || isUserConcurrent)
                currentUsage += times;

            if (currentUsage > allowedLimit) {
                throw new LicenseRuntimeException("Maximum number of users was exceeded, this license allows " + allowedLimit + " users for limitation type '" + type.toString() + "'");
            }
        }
    }

    /**
     * Maps each type to its LicenseContext count; any other type throws.
     */
    private long getNumberOfUsers(UserLimitationType type) {
        if (type == UserLimitationType.NAMED) {
            return licenseContext.namedUserCount();
        } else if (type == UserLimitationType.CONCURRENT) {
            return licenseContext.concurrentUserCount(false);
        } else if (type == UserLimitationType.CONCURRENT_ANONYMOUS) {
            return licenseContext.concurrentUserCount(true);
        } else {
            throw new DravivoRuntimeException("Unknown user limitation type '" + type + "'");
        }
    }
}
