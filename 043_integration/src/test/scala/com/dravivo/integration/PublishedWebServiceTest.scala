/*
 * Posts SOAP 1.1 envelopes to the published web service of the running example app and matches the
 * raw response text. `envelope` wraps one operation element in a Body with the tns namespace, and
 * `post` sends it with SOAP 1.1 headers to the service path or another given path. One test checks
 * the microflow's result inside the response; the other checks the soap:Client faults for unknown
 * operations, bad or unknown parameters and malformed XML, and 404 for an unknown service path.
 */
package com.dravivo.integration

import java.net.URI
import java.net.http.{HttpClient, HttpRequest, HttpResponse}
import java.util.concurrent.ThreadLocalRandom

import com.dravivo.m2ee.appcontainer.ExampleApp
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

/** The example app's published web service Shop.OrderWebService (ws/OrderWebService), called with SOAP 1.1 over the runtime port. */
class PublishedWebServiceTest {
  ExampleApp.sequence // the started app, for every test of the class
  private val client = HttpClient.newHttpClient()

  /**
   * Defaults to the service path; SOAP 1.1 requires the text/xml content type and a SOAPAction
   * header, sent here as empty.
   */
  private def post(body: String, path: String = "ws/OrderWebService/1"): HttpResponse[String] =
    client.send(HttpRequest.newBuilder(URI.create(s"http://127.0.0.1:${ExampleApp.runtimePort}/$path"))
      .header("Content-Type", "text/xml; charset=UTF-8").header("SOAPAction", "")
      .POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString())

  /**
   * stripMargin removes the leading margin through the '|', so the envelope has two lines. The
   * operation is inserted as is, so callers must pass well-formed XML.
   */
  private def envelope(operation: String) =
    s"""<soapenv:Envelope xmlns:soapenv="http://schemas.xmlsoap.org/soap/envelope/" xmlns:tns="http://www.example.com/shop">
       |<soapenv:Header/><soapenv:Body>$operation</soapenv:Body></soapenv:Envelope>""".stripMargin

  @Test
  def answersOperationWithTheMicroflowResult(): Unit = {
    // The random number keeps the order apart from other data; its amount 7.25 must appear in the
    // result.
    val number = ThreadLocalRandom.current().nextInt(1000000, Int.MaxValue)
    ExampleApp.order(number, "7.25")
    val response = post(envelope(s"<tns:GetOrder><OrderNumber>$number</OrderNumber></tns:GetOrder>"))
    assertEquals(200, response.statusCode(), response.body())
    val body = response.body()
    // The result text is expected inside a CDATA section within GetOrderResponse in the soap:Body.
    assertTrue(body.contains("<soap:Body><tns:GetOrderResponse><Result><![CDATA[" + s"Order $number: 7.25]]></Result></tns:GetOrderResponse></soap:Body>"), body)
    assertTrue(body.contains("""xmlns:tns="http://www.example.com/shop""""), body)
  }

  @Test
  def answersFaultsForUnknownOperationsAndBadRequests(): Unit = {
    // An operation the service does not define gives HTTP 500 with a soap:Client fault naming the
    // operation and the service.
    val unknown = post(envelope("<tns:DeleteOrder><OrderNumber>1</OrderNumber></tns:DeleteOrder>"))
    assertEquals(500, unknown.statusCode())
    assertTrue(unknown.body().contains("<faultcode>soap:Client</faultcode><faultstring>Unknown operation 'DeleteOrder' for service 'OrderWebService'</faultstring>"), unknown.body())
    // A non-numeric OrderNumber gives a fault; only its text is checked, not the status.
    val invalid = post(envelope("<tns:GetOrder><OrderNumber>abc</OrderNumber></tns:GetOrder>"))
    assertTrue(invalid.body().contains("<faultcode>soap:Client</faultcode><faultstring>Invalid value for parameter 'OrderNumber'</faultstring>"), invalid.body())
    val unknownParameter = post(envelope("<tns:GetOrder><OrderId>1</OrderId></tns:GetOrder>"))
    assertTrue(unknownParameter.body().contains("<faultcode>soap:Client</faultcode><faultstring>Unknown parameter 'OrderId'</faultstring>"), unknownParameter.body())
    // The Envelope and Body are never closed, so the XML cannot be parsed; this gives 500 with
    // "Invalid SOAP request".
    val malformed = post("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body>")
    assertEquals(500, malformed.statusCode())
    assertTrue(malformed.body().contains("<faultcode>soap:Client</faultcode><faultstring>Invalid SOAP request</faultstring>"), malformed.body())
    // A path with no service behind it gives a plain 404 rather than a SOAP fault.
    assertEquals(404, post(envelope(""), "ws/NoSuchService").statusCode())
  }
}
