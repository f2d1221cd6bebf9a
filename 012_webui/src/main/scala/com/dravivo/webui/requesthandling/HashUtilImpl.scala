package com.dravivo.webui.requesthandling

import java.nio.charset.StandardCharsets
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

import com.dravivo.basis.action.Context
import com.dravivo.systemwideinterfaces.core.{IDravivoIdentifier, IDravivoObject}
import com.dravivo.webui.WebUIException
import com.dravivo.webui.jsonserialization.{HashedMemberChange, MemberChange}

import scala.jdk.CollectionConverters._
import scala.util.{Failure, Success, Try}

/**
 * Hashes are HMAC-SHA256 over the session id and the hashed values, with a key drawn once per
 * runtime, so a client can only send back values that this server handed to its session.
 */
object HashUtilImpl extends HashUtil {
  private val key = { val k = new Array[Byte](32); new SecureRandom().nextBytes(k); new SecretKeySpec(k, "HmacSHA256") }

  private def hmac(context: Context, parts: Seq[String]): String = {
    val mac = Mac.getInstance("HmacSHA256")
    mac.init(key)
    val text = (context.getSession.getId.toString +: parts).map(p => s"${p.length}:$p").mkString("|")
    Base64.getEncoder.encodeToString(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)))
  }

  override def calculateHash(context: Context, obj: IDravivoObject): String = {
    val members = obj.getMembers(context).asScala.toSeq.sortBy(_._1)
      .map { case (name, m) => name + "=" + String.valueOf(m.getOriginalValue(context)) }
    hmac(context, Seq(obj.getId.toLong.toString, obj.getType) ++ members)
  }

  override def calculateHash(context: Context, mxId: IDravivoIdentifier, memberName: String, value: Option[String]): String =
    hmac(context, Seq(mxId.toLong.toString, memberName, value.fold("\u0000")("=" + _)))

  override def verifyHash(context: Context, obj: IDravivoObject, memberName: String, change: MemberChange): Try[Unit] = change match {
    case HashedMemberChange(value, hash) if calculateHash(context, obj.getId, memberName, value) == hash => Success(())
    case _ => Failure(new WebUIException(RequestHandlingUtilImpl.wrongChangeMessage(obj, memberName, "Hash is invalid!")))
  }

  override def verifyHash(context: Context, obj: IDravivoObject, hash: Option[String]): Try[Unit] =
    if (hash.contains(calculateHash(context, obj))) Success(())
    else Failure(new WebUIException(RequestHandlingUtilImpl.wrongObjectMessage(obj, "Hash is invalid!")))
}
