package com.dravivo.integration.data.odata

/**
 * OData 4 minor version of a request: 4.01 when the request's OData-Version header asks for it, else 4.0.
 */
sealed abstract class OData4Version(val representation: String)

object OData4Version {
  case object V4_0 extends OData4Version("4.0")
  case object V4_01 extends OData4Version("4.01")

  def apply(header: Option[String]): OData4Version = if (header.map(_.trim).contains(V4_01.representation)) V4_01 else V4_0
}

trait OData4Versioned {
  val oDataVersion: OData4Version

  /** JSON control information name: "@odata.context" in 4.0, "@context" in 4.01. */
  def controlInformationFieldName(name: String): String =
    if (oDataVersion == OData4Version.V4_01) s"@$name" else s"@odata.$name"
}
