/*
 * Standard namespace URIs for XML Schema, schema instances, XOP and the SOAP 1.1 envelope.
 */
package com.dravivo.integration.xml

object XmlNamespaces {
  val XSD_SCHEMA_NAMESPACE = "http://www.w3.org/2001/XMLSchema"
  val XSI_2001_SCHEMA_NAMESPACE = "http://www.w3.org/2001/XMLSchema-instance"
  val XSI_1999_SCHEMA_NAMESPACE = "http://www.w3.org/1999/XMLSchema-instance"
  val XOP_SCHEMA_NAMESPACE = "http://www.w3.org/2004/08/xop/include"
  val SOAP_1_1_ENVELOPE_SCHEMA_NAMESPACE = "http://schemas.xmlsoap.org/soap/envelope/"
}

object XmlFormat {
  /**
   * nil is the xsi:nil attribute name in the 2001 instance namespace. nll is xsi:null in the older
   * 1999 namespace.
   */
  val nil = new javax.xml.namespace.QName(XmlNamespaces.XSI_2001_SCHEMA_NAMESPACE, "nil")
  val nll = new javax.xml.namespace.QName(XmlNamespaces.XSI_1999_SCHEMA_NAMESPACE, "null")
}
