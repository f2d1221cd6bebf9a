/*
 * Commits the objects sent in a client request after checking them, giving Left(551) when a
 * validation or a before-commit hook blocks it and an empty JSON object on success. Guids from the
 * JSON parameters and objects from the parameter map are each filtered by excludeGuids, then must
 * match in count.
 */
package com.dravivo.webui.actions.client

import com.dravivo.basis.component.InternalCore
import com.dravivo.basis.value.DravivoValue
import com.dravivo.core.objectmanagement.DataValidationInfo
import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import org.json.JSONObject
import com.dravivo.webui.internal.WebUI
import com.dravivo.webui.requesthandling.ClientContext
import spray.json._

import scala.jdk.CollectionConverters._

/*
 * Type definition for function that
 * performs the actual commit work.
 */
class CommitExecutor(private val webUI: WebUI, private val core: InternalCore) extends ((ClientContext, Map[String, DravivoValue], JSONObject, Set[String]) => Either[Int, JsObject]) {

    /**
     * @param excludeGuids Objects with guids to exclude from validation
     */
    def apply(
        context: ClientContext,
        parameterMap: Map[String, DravivoValue],
        jsonParams: JSONObject,
        excludeGuids: Set[String] = Set.empty)
    : Either[Int, JsObject] = {
        val guids = RuntimeOperationUtil.collectGuids(jsonParams).filter { guid =>
            !excludeGuids.exists(_ == guid)
        }
        // Any stored validation entry whose guid is among the requested guids blocks the whole
        // commit before the objects are gathered.
        val hasBreakingValidations = context.getDataValidationList.asScala.exists { dv: DataValidationInfo ⇒
            guids.contains(dv.guid().toString)
        }

        if (hasBreakingValidations)
            Left(551)
        else {
            val objects = RuntimeOperationUtil.collectObjects(parameterMap).filter { obj =>
                !excludeGuids.exists(_ == obj.getId().toLong.toString)
            }

            // Guids and object ids are compared as decimal strings of the id's long value; for
            // guids 1 and 2 with only object 1 present, the error lists [2].
            if (objects.size != guids.size) {
                val missingGuids = guids diff objects.map(_.getId.toLong.toString).toSet
                throw new DravivoRuntimeException("Unable to find objects for guids: " + missingGuids.mkString("[", ", ", "]"))
            }

            // When this configuration flag is set, a single user object with a changed password
            // fails the whole request.
            val blockPasswordChange = webUI.getConfiguration.blockPasswordInClientCommit
            if (blockPasswordChange && objects.exists(RuntimeOperationUtil.isUserWithChangedPassword(context, _))) {
                throw new DravivoRuntimeException("Client commit action contains a User password change")
            }

            val result = core.commit(context, objects.asJava)

            // result is empty if a microflow on the commit event does not allow the action
            val beforeCommitReturnedFalse = result.isEmpty && !objects.isEmpty
            // An empty object list also gives an empty result but still counts as success.
            if (beforeCommitReturnedFalse)
                Left(551)
            else
                Right(JsObject.empty)
        }
    }

}
