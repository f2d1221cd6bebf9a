package com.dravivo.http.internal

import java.io.IOException
import java.nio.charset.StandardCharsets.UTF_8
import java.util.Base64

import org.apache.http.HttpHeaders
import org.apache.http.client.config.RequestConfig
import org.apache.http.client.methods.HttpPost
import org.apache.http.impl.client.HttpClients
import org.apache.http.util.EntityUtils
import org.osgi.service.component.annotations.{Activate, Component}

import scala.concurrent.duration.FiniteDuration
import scala.util.Using

/** The runtime's own HTTP calls; TLS follows the javax.net.ssl system properties that the certificate processor sets. */
@Component(service = Array(classOf[InternalHttp]))
class InternalHttp @Activate() () {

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
