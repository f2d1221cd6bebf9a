/*
 * Contract for producing a String hash for an object, or for an identifier, member name and
 * optional value, and for checking such hashes, with Try[Unit] reporting success or failure.
 */
package com.dravivo.webui.requesthandling

import com.dravivo.basis.action.Context
import com.dravivo.systemwideinterfaces.core.{IDravivoIdentifier, IDravivoObject}
import com.dravivo.webui.jsonserialization.MemberChange

import scala.util.Try

trait HashUtil {

  def calculateHash(context: Context, obj: IDravivoObject): String

  def calculateHash(context: Context, mxId: IDravivoIdentifier, memberName: String, value: Option[String]): String

  def verifyHash(context: Context, obj: IDravivoObject, memberName: String, change: MemberChange): Try[Unit]

  def verifyHash(context: Context, obj: IDravivoObject, hash: Option[String]): Try[Unit]

}
