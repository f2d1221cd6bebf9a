package com.dravivo.http.internal

import com.dravivo.http.HttpConfiguration
import org.apache.http.HttpHeaders
import org.apache.http.client.config.RequestConfig
import org.apache.http.client.methods.HttpPost
import org.apache.http.impl.client.HttpClients
import org.apache.http.util.EntityUtils
import org.osgi.service.component.annotations.{Activate, Component}

import java.io.IOException
import java.nio.charset.StandardCharsets.UTF_8
import java.util.Base64
import scala.concurrent.duration.FiniteDuration
import scala.util.Using

/**
 * The HTTP services of outgoing calls and the runtime's own HTTP calls. TLS and client certificates follow the JVM
 * key store and javax.net.ssl system properties that CertificateProcessor sets up, so no SSL context is registered by id.
 */
@Component(service = Array(classOf[InternalHttp]))
class InternalHttp @Activate() () {
  val configuration: HttpConfiguration = new HttpConfiguration(InternalHttp.CleanupAfter, Map.empty)

  /** Gives the body of the answer; a status other than 2xx fails. */
  def postWithBasicAuthentication(url: String, username: String, password: String, timeout: FiniteDuration): String = {
    val millis = timeout.toMillis.toInt
    val requestConfig = RequestConfig.custom().setConnectTimeout(millis).setSocketTimeout(millis).setConnectionRequestTimeout(millis).build()
    Using.resource(HttpClients.custom().useSystemProperties().setDefaultRequestConfig(requestConfig).build()) { client =>
      val post = new HttpPost(url)
      post.setHeader(HttpHeaders.AUTHORIZATION, "Basic " + Base64.getEncoder.encodeToString(s"$username:$password".getBytes(UTF_8)))
      Using.resource(client.execute(post)) { response =>
        val body = Option(response.getEntity).map(EntityUtils.toString(_, UTF_8)).getOrElse("")
        val status = response.getStatusLine.getStatusCode
        if (status / 100 != 2) throw new IOException(s"POST $url answered $status")
        body
      }
    }
  }
}

object InternalHttp {
  val CleanupAfter: Long = 5 * 60 * 1000L
}
