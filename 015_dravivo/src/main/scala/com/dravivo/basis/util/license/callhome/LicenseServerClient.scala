/*
 * Posts license information to the license server and returns the parsed reply as an RxJava
 * Observable. callHome builds a POST carrying version headers and sends it through the mixed-in
 * route function. It follows redirects itself up to a fixed limit and turns error statuses into
 * LicenseRuntimeExceptionWithCode failures. Implementers supply config and route, while
 * actorSystem and its dispatcher back the futures.
 */
package com.dravivo.basis.util.license.callhome

import java.util.concurrent.{TimeUnit, Future => JFuture}

import akka.actor.ActorSystem
import akka.http.scaladsl.client.RequestBuilding.{Post => REPost}
import akka.http.scaladsl.client.TransformerPipelineSupport._
import akka.http.scaladsl.model.headers.{Location, RawHeader}
import akka.http.scaladsl.model.{HttpRequest, HttpResponse, StatusCodes, Uri}
import akka.http.scaladsl.unmarshalling.Unmarshal
import com.dravivo.basis.util.license.callhome.LicenseServerProtocol.{LicenseServerConfiguration, LicenseServerRequestPayload, LicenseServerResponse}
import com.dravivo.basis.util.license.{HttpTooManyRedirects, HttpUnexpectedStatusCode, LicenseRuntimeExceptionWithCode}
import io.reactivex.Observable

import scala.concurrent.duration.Duration
import scala.concurrent.{Await, ExecutionContextExecutor, Future}

private[callhome] trait LicenseServerClient {

  import JsonSupport._

  implicit val actorSystem: ActorSystem = ActorSystem("license-client")
  implicit val executionContext: ExecutionContextExecutor = actorSystem.dispatcher

  def config: LicenseServerConfiguration

  def route: HttpRequest => Future[HttpResponse]

  def callHome(licenseInformation: LicenseServerRequestPayload): Observable[LicenseServerResponse] = {
    val AllowedRedirects = 5

    // Wraps the Scala Future so Observable.fromFuture can consume it; get blocks via Await, and
    // the no-argument form waits forever.
    def toJavaFuture[T](future: Future[T]) = {
      new JFuture[T] {
        override def cancel(mayInterruptIfRunning: Boolean): Boolean = throw new UnsupportedOperationException()

        override def isCancelled: Boolean = false

        override def isDone: Boolean = future.isCompleted

        override def get(): T = Await.result(future, Duration.Inf)

        override def get(timeout: Long, unit: TimeUnit): T = Await.result(future, Duration.create(timeout, unit))
      }
    }

    // Follows 302 Found, 301 Moved Permanently and 303 See Other redirects itself
    def callHomeRec(url: Uri, allowedRedirects: Int): Future[LicenseServerResponse] =
      // Both version headers come from config and are resent on every redirected POST, together
      // with the same payload.
      REPost(url, licenseInformation).addHeader(RawHeader("Runtime-Version", config.runtimeVersion)).addHeader(RawHeader("License-Model-Version", config.licenseModelVersion)) ~> route flatMap {
        response: HttpResponse =>
          response.status match {
            case StatusCodes.Found | StatusCodes.MovedPermanently | StatusCodes.SeeOther =>
              if (allowedRedirects > 0) {
                // Follows the Location header with one fewer redirect allowed; starting at 5,
                // redirects one to five are followed and the sixth fails with
                // HttpTooManyRedirects.
                callHomeRec(response.header[Location].get.uri, allowedRedirects - 1)
              } else {
                Future.failed(new LicenseRuntimeExceptionWithCode(HttpTooManyRedirects).addExtra(AllowedRedirects.toString))
              }
            case status if status.isSuccess =>
              Unmarshal(response.entity).to[LicenseServerResponse]
            case status =>
              // A body that cannot be read becomes an empty string, so the failure still carries
              // the HTTP code.
              val responseBody = Unmarshal(response.entity).to[String].recover { case _ => "" }
              responseBody.flatMap(body => Future.failed(new LicenseRuntimeExceptionWithCode(HttpUnexpectedStatusCode).addExtra("HTTP code", status.value).addExtra("Response", body)))
          }
      }
    Observable.fromFuture(toJavaFuture(callHomeRec(Uri(config.url.toString), AllowedRedirects)))
  }

}
