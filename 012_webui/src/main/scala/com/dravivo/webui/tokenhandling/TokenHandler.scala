/*
 * Issues, checks and removes login tokens stored as TokenInformation objects through the core, all
 * under one system context. generateToken stores a random UUID, the user agent, an optional expiry
 * and a link to the user, commits them, and returns a handle of the form uuid:userName:objectId.
 * validateToken and deleteToken both go through findValidToken, which accepts that three-part
 * handle or a two-part uuid:userName handle and checks the plain part against the stored value.
 * validateToken deletes a matched token whose expiry has passed, and handleSessionKilled deletes
 * every token linked to a user.
 */
package com.dravivo.webui.tokenhandling

import java.util.Date

import com.dravivo.basis.session.User
import com.dravivo.core.internal.ICore
import com.dravivo.core.objectmanagement.member.DravivoHashString
import com.dravivo.shared.util.uuid.RandomUuid
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoIdentifier, IDravivoObject}
import com.dravivo.implicits._

import scala.concurrent.duration.FiniteDuration
import scala.jdk.CollectionConverters._

object TokenHandler {
  /**
   * Handles are split on this separator with a limit of 3, so anything after the second separator
   * stays in the third part.
   */
  private val TOKEN_SEPARATOR = ":"

  private val TOKEN_INFORMATION_ENTITY = "System.TokenInformation"
  private val TOKEN_INFORMATION_TOKEN = "Token"
  private val TOKEN_INFORMATION_EXPIRY_DATE = "ExpiryDate"
  private val TOKEN_INFORMATION_USER_AGENT = "UserAgent"
  private val TOKEN_INFORMATION_TOKEN_INFORMATION_USER = "System.TokenInformation_User"
}

class TokenHandler(core: ICore) {

  import TokenHandler._

  /**
   * Created once per handler, and every core call in this class runs under it rather than a
   * caller's context.
   */
  private implicit val systemContext: IContext = core.createSystemContext
  def generateToken(userName: String, userAgent: String, iat: Long, timeout: Option[FiniteDuration]): String = {
    val token = RandomUuid.strongUuid.toString
    val tokenInformation = core.instantiate(systemContext, TOKEN_INFORMATION_ENTITY)
    tokenInformation.setValue(systemContext, TOKEN_INFORMATION_TOKEN, token)
    tokenInformation.setValue(systemContext, TOKEN_INFORMATION_USER_AGENT, userAgent)
    // Expiry is iat plus the timeout in milliseconds, e.g. iat 1000 and 30 seconds gives
    // Date(31000); with no timeout no expiry is stored.
    timeout.foreach(t => tokenInformation.setValue(systemContext, TOKEN_INFORMATION_EXPIRY_DATE, new Date(iat + t.toMillis)))
    val user = core.getUser(systemContext, userName)
    tokenInformation.setValue(systemContext, TOKEN_INFORMATION_TOKEN_INFORMATION_USER, user.getId)
    core.commit(systemContext, tokenInformation)
    // The object id is read after the commit and becomes the third part, e.g. "uuid:alice:42", the
    // form findValidToken tries first.
    s"$token$TOKEN_SEPARATOR${user.getName}$TOKEN_SEPARATOR${tokenInformation.getId.toLong}"
  }

  def validateToken(token: String, currentTimestamp: Long): Option[String] = {
    def isNotExpired(obj: IDravivoObject): Boolean = {
      val expiryDate = obj.getTyped[java.util.Date](TOKEN_INFORMATION_EXPIRY_DATE)
      // A token with no expiry always passes; otherwise it passes only while the current time is
      // strictly before the expiry, so a token is expired at the exact expiry instant.
      expiryDate.forall(new Date(currentTimestamp).before(_))
    }

    findValidToken(token).flatMap { t =>
      if (isNotExpired(t._2)) {
        Option(t._1)
      } else {
        // Delete expired token
        core.delete(systemContext, t._2)
        None
      }
    }
  }

  def deleteToken(token: String): Unit =
    // Deletes only when the handle verifies, whether or not the token has expired.
    findValidToken(token).foreach(t => core.delete(systemContext, t._2))

  def handleSessionKilled(user: User): Unit = {
    // Matches by user id alone, so all of the user's tokens are removed, expired or not.
    val tokens = core.createXPathQuery(s"//$TOKEN_INFORMATION_ENTITY[${TOKEN_INFORMATION_TOKEN_INFORMATION_USER}=$$userId]")
      .setVariable("userId", user.getId)
      .execute(systemContext)
    core.delete(systemContext, tokens)
  }

  private def findValidToken(token: String): Option[(String, IDravivoObject)] = {
    def isValid(obj: IDravivoObject, unhashedValue: String): Boolean = {
      // The stored Token is read as a DravivoHashString and checked with verifyValue against the
      // plain part of the handle.
      val tokenMember = obj.getMember(systemContext, TOKEN_INFORMATION_TOKEN).asInstanceOf[DravivoHashString]
      tokenMember.verifyValue(systemContext, unhashedValue)
    }

    // A handle without any separator falls through to the last case.
    token.split(TOKEN_SEPARATOR, 3) match {
      case Array(tokenPart, userPart, tokenGuid) => // new format: <token>:<user name>:<token object id>
        // The object is looked up by id, then its token is verified, then its linked user's Name
        // must equal the name in the handle; a null lookup or any failed check gives None.
        Option(core.retrieveId(systemContext, core.createDravivoIdentifier(tokenGuid)))
          .withFilter(isValid(_, tokenPart))
          .flatMap { tokenObj =>
            tokenObj.getTyped[IDravivoIdentifier](TOKEN_INFORMATION_TOKEN_INFORMATION_USER)
              .flatMap { userId =>
                Option(core.retrieveId(systemContext, userId))
                  .withFilter(_.getTyped[String](systemContext, "Name").contains(userPart))
                  .map(_ => (userPart, tokenObj))
              }
          }
      case Array(tokenPart, userPart) => // old format: <token>:<user name>
        // with the old format, several stored tokens may belong to users with this name
        val possibleValidTokens = core.createXPathQuery(s"//$TOKEN_INFORMATION_ENTITY[$TOKEN_INFORMATION_TOKEN_INFORMATION_USER/${"System.User"}/${"Name"}=$$username]")
          .setVariable("username", userPart)
          .execute(systemContext)
        // Returns the first candidate whose token verifies, paired with the name from the handle.
        possibleValidTokens.asScala.find(isValid(_, tokenPart)).map((userPart, _))
      case _ => None
    }
  }
}
