package com.dravivo.integration.data.odata

import java.io.InputStream

/**
 * A response that either needs the request body (Left) or does not (Right).
 */
object HttpResponse {
  type HttpResponse[+A] = Either[InputStream => A, () => A]

  def apply[A](a: => A): HttpResponse[A] = Right(() => a)

  def fromBody[A](f: InputStream => A): HttpResponse[A] = Left(f)

  implicit class RichHttpResponse[A](val response: HttpResponse[A]) extends AnyVal {
    def mapBoth[B](f: A => B): HttpResponse[B] = response match {
      case Left(g)  => Left(g andThen f)
      case Right(g) => Right(() => f(g()))
    }

    def resolve(inputStream: () => InputStream): A = response.fold(_(inputStream()), _())
  }
}
