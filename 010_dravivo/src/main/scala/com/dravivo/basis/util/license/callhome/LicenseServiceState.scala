package com.dravivo.basis.util.license.callhome

/**
 * beginTime defaults to the clock reading at the moment each instance is constructed.
 */
case class LicenseServiceState(
    // time when current service was first spawned
    beginTime: Long = System.currentTimeMillis()
)
