/*
 * Reports which objects each session currently has in state storage, and how many such entries
 * exist in total, by querying the State entity with OQL through the core. Both public methods
 * build a fresh context, run a query with security checks turned off that keeps only the newest
 * non-removed row per session and object, and convert the resulting rows. getSessionStatistics
 * groups the rows by session, while calculateStatistics reads a single count column.
 */
package com.dravivo.basis.state.internal.mxdb

import java.util.UUID

import com.dravivo.basis.action.Context
import com.dravivo.basis.objectmanagement.DravivoIdentifier
import com.dravivo.basis.state.SessionStateMonitoring
import com.dravivo.basis.state.SessionStateMonitoring.{SessionStatistics, StateStatistics}
import com.dravivo.basis.state.internal.StateEntityFields
import com.dravivo.core.ICore
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoIdentifier}

import scala.collection.JavaConverters._

class MxDbSessionStateMonitoring(core: ICore) extends SessionStateMonitoring {

  /**
   * Pairs one session with the identifiers of the objects found for it.
   */
  case class IdentifiersPerSession(sessionId: UUID, identifiers: List[IDravivoIdentifier])

  override def getSessionStatistics: Map[String, SessionStatistics] = {
    val context: Context = createContext(core)

    readIdentifiersPerSession(context)
      .map {
        case IdentifiersPerSession(sessionId, identifiers) =>
          // The key is the session UUID as text, and the count is the list length, so three live
          // rows for one session give a count of 3.
          sessionId.toString -> new SessionStatistics(identifiers, identifiers.size)
      }
      .toMap
  }

  override def calculateStatistics: SessionStateMonitoring.StateStatistics = {
    val context: Context = createContext(core)

    new StateStatistics(readTotalAmountOfIdentifiers(context))
  }

  // Selects, per session and object, the latest state entry that is not marked as removed.
  private def readIdentifiersPerSession(context: Context): List[IdentifiersPerSession] = {
    val oqlRequest = core.createOQLTextGetRequest
    oqlRequest.setQuery("SELECT MainState.SessionId, MainState.ObjectId\n           FROM System.State As MainState\n           WHERE\n               MainState.Id=(SELECT MAX(StateInt.Id)\n                             FROM System.State as StateInt\n                             WHERE\n                                MainState.ObjectId = StateInt.ObjectId\n                                and MainState.SessionId = StateInt.SessionId)\n               and MainState.Removed='false'")
    oqlRequest.setSecurityDisabled(true)

    // Each row becomes a (session id, object id) tuple before grouping.
    core.retrieveOQLDataTable(context, oqlRequest).asScala
      .map { dataRow =>
        (dataRow.getValue[UUID](context, StateEntityFields.SessionId),
          dataRow.getValue[Long](context, StateEntityFields.ObjectId))
      }
      .groupBy(_._1)
      .map {
        // Sessions with no live rows never appear, so the resulting map has no zero-count entries.
        case (sessionId, sessionIdToObjectIdTuples) =>
          val mxIds = sessionIdToObjectIdTuples.map {
            // Every identifier takes its component from the calling context's session, not from
            // the session that owns the row.
            case (_, id) => new DravivoIdentifier(context.getSession.getComponent, id)
          }
          IdentifiersPerSession(sessionId, mxIds.toList)
      }
      .toList
  }

  // Counts the latest state entries per session and object that are not marked as removed.
  private def readTotalAmountOfIdentifiers(context: IContext): Long = {
    val oqlRequest = core.createOQLTextGetRequest
    oqlRequest.setQuery("SELECT Count(MainState.Id) as TotalAmount\n           FROM System.State As MainState\n           WHERE\n               MainState.Id=(SELECT MAX(StateInt.Id)\n                             FROM System.State as StateInt\n                             WHERE\n                                MainState.ObjectId = StateInt.ObjectId\n                                and MainState.SessionId = StateInt.SessionId)\n               and MainState.Removed='false'")
    oqlRequest.setSecurityDisabled(true)

    // The aggregate yields one row, and its TotalAmount alias is read as a Long.
    core.retrieveOQLDataTable(context, oqlRequest).asScala.head.getValue[Long](context, "TotalAmount")
  }
}
