package com.dravivo.util

import com.dravivo.basis.action.system.ClusterManagementAction
import com.dravivo.basis.connectionbus.SystemPropertyManager
import com.dravivo.basis.component.InternalCore
import java.lang.System.currentTimeMillis
import scala.concurrent.duration._
import scala.util.Success

/**
  * General template for a database cleanup action.
  *
  * See ProcessedTaskCleanup for example usage.
  * @param entityName simple entity identifier, such as System.Version
  * @param getConfig a function that reads the target age configuration
  * @param defaultPropertyName the name to be used for storing the inferred configuration
  */
abstract class CleanupAction(
    core: InternalCore,
    systemPropertyManager: SystemPropertyManager,
    name: String,
    description: String,
    entityName: String,
    getConfig: => Option[FiniteDuration],
    defaultPropertyName: String)
    extends ClusterManagementAction(core, name, description) {

  /**
   * Reads the age stored by an earlier inference. It is stored in milliseconds; a failed or empty
   * read gives None.
   */
  private def getStoredDefaultCleanupAge: Option[FiniteDuration] =
    systemPropertyManager.get(defaultPropertyName) match {
      case Success(Some(value)) => Some(value.toLong.millis)
      case _                    => None
    }

  /**
   * Computed once, when the object is built. The order is explicit config, then the stored value,
   * then inference. The inferred age is saved, so later starts reuse it even after the table
   * fills.
   */
  private val defaultAgeLimit: FiniteDuration =
    getConfig
      .orElse(getStoredDefaultCleanupAge)
      .getOrElse {
        // One row is enough to tell whether the entity already holds data.
        val tableEmpty =
          core
            .createXPathQuery(s"//$entityName")
            .setAmount(1)
            .execute(core.createSystemContext())
            .isEmpty

        val defaultAge =
          if (tableEmpty) 7.days
          else 365.days

        systemPropertyManager.set(defaultPropertyName, Some(defaultAge.toMillis.toString))
        defaultAge
      }

  /**
   * getConfig is by-name, so it is read again on each call. Example: now = 1,000,000,000,000 with
   * 7 days (604,800,000 ms) gives 999,395,200,000.
   */
  protected def oldestAllowedAgeInMillis: Long =
    currentTimeMillis - getConfig.getOrElse(defaultAgeLimit).toMillis

}
