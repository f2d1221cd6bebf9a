/*
 * TokenStore keeps queue concurrency tokens as persistent objects of the Entity type and converts
 * them to and from Token values through the implicit classes in its companion object. Its queries
 * use XPath and request LockForUpdate. save and deleteAll find the stored object with getByOrigin
 * and run inside context.withTransaction. Failures from either are rethrown as
 * DravivoRuntimeException with the tokens in the message. getAvailableByQueue returns, in
 * ascending ID order, tokens that have no XASId or whose ValidUntil has passed.
 */
package com.dravivo.modules.queue

import java.time.Clock
import java.util.Date

import com.dravivo.basis.component.InternalCore
import com.dravivo.basis.connectionbus.requests.types.GetRequest
import com.dravivo.modules.queue.Token.{Attr, Entity}
import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoObject}
import com.dravivo.util.ContextUtil.RichContext

import scala.util.{Failure, Success, Try}

private[queue] class TokenStore(core: InternalCore)(implicit clock: Clock) {
  import TokenStore._
  import scala.jdk.CollectionConverters._

  def createNew(queueName: String)(implicit context: IContext): Token = {
    val newMxObj = core.instantiate(context, Entity)
    newMxObj.setValue(context, Attr.QueueName, queueName)
    core.commit(context, newMxObj).toToken()
  }

  private[queue] def getByOrigin(origin: IDravivoObject)(implicit context: IContext): Option[IDravivoObject] =
    // The query matches both the ID and the XASId read from the origin object. If the stored XASId
    // has changed since origin was loaded, nothing matches and the result is None.
    core.createXPathQuery(s"//$Entity[${Attr.ID} = $$id][${Attr.XASId} = $$xasId]")
      .setVariable("id", origin.getId)
      .setVariable("xasId", origin.getValue[String](context, Attr.XASId))
      .setLockType(new GetRequest.LockForUpdate)
      .setAmount(1)
      .execute(context).asScala.headOption

  def save(token: Token)(implicit context: IContext): Option[Token] =
    context.withTransaction {
      // Exceptions from the lookup or the commit become a Failure here, and the match below
      // rethrows them with the token attached.
      Try(
        getByOrigin(token.origin)
          .map(mxObject => core.commit(context, token.applyFields(mxObject)).toToken())
      )
    } match {
      case Failure(exception) =>
        throw new DravivoRuntimeException(s"Failed to save the token: $token", exception)
      case Success(optionalToken) =>
        optionalToken
    }

  /**
   * @return true if all looked requested tokens has been successfully deleted
   *         false if at least 1 request token was not found and deleted
   *         Nothing or exception is returned/thrown when the runtime fails to perform delete operation for some reason.
   */
  def deleteAll(tokens: Seq[Token])(implicit context: IContext): Boolean =
    context.withTransaction {
      Try(
        tokens.forall { token =>
          getByOrigin(token.origin)
            .exists { mxObject =>
              core.delete(context, mxObject)
            }
        }
      )
    } match {
      case Failure(exception) =>
        throw new DravivoRuntimeException(s"Failed to delete the tokens: $tokens", exception)
      case Success(allDeleted) =>
        allDeleted
    }

  def getAll()(implicit context: IContext): Seq[Token] =
    core.createXPathQuery(s"//$Entity")
      .setLockType(new GetRequest.LockForUpdate)
      .execute(context).asScala.toSeq.map(_.toToken())

  def getAvailableByQueue(queueName: String, amount: Int)(implicit context: IContext): Seq[Token] = {
    // A token qualifies when it has no owner (XASId NULL) or its ValidUntil is before the current
    // date and time. setAmount caps how many are returned.
    core.createXPathQuery(
      s"//$Entity[${Attr.QueueName} = $$queueName][${Attr.XASId} = NULL or ${Attr.ValidUntil} < '[%CurrentDateTime%]']"
    )
      .setLockType(new GetRequest.LockForUpdate(true))
      .setAmount(amount)
      .addSort(Attr.ID, true)
      .setVariable("queueName", queueName)
      .execute(context).asScala
      .map(_.toToken()).toSeq
  }
}

private[queue] object TokenStore {

  private[queue] implicit class MxObjectToToken(val mxObj: IDravivoObject) extends AnyVal {
    def toToken()(implicit context: IContext, clock: Clock): Token =
      Token(
        mxObj.getValue(context, Attr.QueueName),
        Option(mxObj.getValue[String](context, Attr.XASId)),
        Option(mxObj.getValue[Date](context, Attr.ValidUntil)).map(_.toInstant),
        mxObj
      )
  }

  private implicit class MapToMxObject(val token: Token) extends AnyVal {

    def applyFields(mxObj: IDravivoObject)(implicit context: IContext): IDravivoObject = {
      mxObj.setValue(context, Attr.QueueName, token.queueName)
      // orNull writes null when the Option is empty, which clears the stored value.
      mxObj.setValue(context, Attr.XASId, token.xasId.orNull)
      mxObj.setValue(context, Attr.ValidUntil, token.validUntil.map(java.util.Date.from).orNull)
      mxObj
    }

  }
}
