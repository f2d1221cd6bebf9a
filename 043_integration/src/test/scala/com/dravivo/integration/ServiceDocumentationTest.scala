/*
 * Fetches the generated documentation of the example app's published services and checks that it
 * points back at this server. `get` resolves paths against `root`, the runtime port on 127.0.0.1.
 * The REST test reads the OpenAPI and Swagger documents, the UI page and its script bundle. The
 * OData test reads the index page and the OpenAPI document. Unknown services get 404 for both
 * kinds of document and for the UI.
 */
package com.dravivo.integration

import java.net.URI
import java.net.http.{HttpClient, HttpRequest, HttpResponse}

import com.dravivo.basis.component.InternalCore
import com.dravivo.m2ee.appcontainer.ExampleApp
import org.json.JSONObject
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

/** The documentation of the example app's published services at rest-doc/ and odata-doc/, over the runtime port. */
class ServiceDocumentationTest {
  // Runs at construction before `root` reads ExampleApp.runtimePort; the returned component is
  // discarded.
  ExampleApp.component(classOf[InternalCore])
  private val client = HttpClient.newHttpClient()
  /**
   * Has no trailing slash; paths are joined to it with one "/".
   */
  private val root = s"http://127.0.0.1:${ExampleApp.runtimePort}"

  private def get(path: String): HttpResponse[String] =
    client.send(HttpRequest.newBuilder(URI.create(s"$root/$path")).build(), HttpResponse.BodyHandlers.ofString())

  @Test
  def servesTheRestOpenApiDocumentsWithThisServer(): Unit = {
    val openApi = get("rest-doc/rest/shop/v1/openapi.json")
    assertEquals(200, openApi.statusCode(), openApi.body())
    val json = new JSONObject(openApi.body())
    // The REST OpenAPI document should list the orders path with its number parameter, and its
    // first server should be this server's service URL.
    assertTrue(json.getJSONObject("paths").has("/orders/{number}"), openApi.body())
    assertEquals(s"$root/rest/shop/v1", json.getJSONArray("servers").getJSONObject(0).getString("url"))
    val swagger = new JSONObject(get("rest-doc/rest/shop/v1/swagger.json").body())
    assertEquals(s"127.0.0.1:${ExampleApp.runtimePort}", swagger.getString("host"))
    val ui = get("rest-doc/rest/shop/v1")
    assertEquals(200, ui.statusCode(), ui.body())
    assertTrue(ui.body().contains(s"$root/rest-doc/rest/shop/v1/openapi.json".replace("/", "\\/")), ui.body()) // escaped for the script
    val bundle = get("rest-doc/swagger-ui/swagger-ui-bundle.js")
    // The UI page loads the script bundle by its absolute URL on this server, and the bundle
    // itself is checked to define SwaggerUIBundle.
    assertTrue(ui.body().contains(s"$root/rest-doc/swagger-ui/swagger-ui-bundle.js") && bundle.body().contains("SwaggerUIBundle"), ui.body())
  }

  @Test
  def servesTheODataIndexAndOpenApiDocument(): Unit = {
    val index = get("odata-doc/")
    assertEquals(200, index.statusCode(), index.body())
    // The index page links to the service's $metadata relative to odata-doc/.
    assertTrue(index.body().contains("href=\"../odata/shop/v1/$metadata\""), index.body())
    val openApi = get("odata-doc/shop/v1/openapi.json")
    assertEquals(200, openApi.statusCode(), openApi.body())
    val json = new JSONObject(openApi.body())
    assertTrue(json.getJSONObject("paths").has("/Orders"), openApi.body())
    // The OData OpenAPI document names the Orders set and uses this server's service root as its
    // first server.
    assertEquals(s"$root/odata/shop/v1", json.getJSONArray("servers").getJSONObject(0).getString("url"))
  }

  @Test
  def answersUnknownServicesWithNotFound(): Unit = {
    // Unknown services get 404 for the OpenAPI document and for the UI page.
    assertEquals(404, get("rest-doc/rest/unknown/v1/openapi.json").statusCode())
    assertEquals(404, get("rest-doc/rest/unknown/v1").statusCode())
    assertEquals(404, get("odata-doc/unknown/v1/openapi.json").statusCode())
  }
}
