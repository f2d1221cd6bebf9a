/*
 * Wraps one servlet request as the runtime's MxRuntimeRequest, reading parameters, headers,
 * cookies and the body directly from it. Multipart bodies are parsed lazily, at most once, when a
 * file accessor is first used. Blocking and invalid-request marking both go through the limiter
 * manager, keyed by remote address.
 */
package com.dravivo.m2ee.appcontainer.server.request

import com.dravivo.m2ee.api.{IAppContainer, MxRuntimeRequest}
import com.dravivo.shared.util.HttpUtils
import com.dravivo.systemwideinterfaces.core.IContext
import com.dravivo.util.InvalidRequestLimiterManager
import org.eclipse.jetty.server.Request

import java.io.{File, InputStream}
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import javax.servlet.MultipartConfigElement
import javax.servlet.http.{HttpServletRequest, Part}
import scala.jdk.CollectionConverters._

/**
 * One HTTP request to the runtime port. Invalid requests are counted per remote address.
 */
class HttpMxRuntimeRequest(request: HttpServletRequest, appContainer: IAppContainer, limiters: InvalidRequestLimiterManager,
                           applicationRootUrl: => Option[String]) extends MxRuntimeRequest {

  /**
   * For /a/b with query x=1 this gives /a/b?x=1; with no query string, no '?' is appended.
   */
  override def getRequestString: String = request.getRequestURI + Option(request.getQueryString).map("?" + _).getOrElse("")

  override def getParameter(name: String): String = request.getParameter(name)

  override def getCookie(name: String): String =
    Option(request.getCookies).flatMap(_.find(_.getName == name)).map(_.getValue).orNull

  override def getCookie(key: String, isEncryptionEnabled: Boolean): String = getCookie(key)

  /**
   * A case-insensitive prefix check, so a type carrying a boundary parameter still counts; a
   * missing content type gives false.
   */
  override def isFileUpload: Boolean = Option(request.getContentType).exists(_.toLowerCase.startsWith("multipart/form-data"))

  override def getRemoteAddr: String = request.getRemoteAddr

  override def getInputStream: InputStream = request.getInputStream

  private lazy val filePart: Option[Part] = if (!isFileUpload) None else {
    // Jetty's Request needs this attribute before getParts can parse multipart; part files are
    // written under java.io.tmpdir.
    request.setAttribute(Request.__MULTIPART_CONFIG_ELEMENT, new MultipartConfigElement(System.getProperty("java.io.tmpdir")))
    // The first part with a submitted file name is the file; plain form fields have none.
    request.getParts.asScala.find(_.getSubmittedFileName != null)
  }

  override def getFileItemStream: InputStream = filePart.map(_.getInputStream).orNull

  /**
   * Only the last path element is kept, so a submitted dir/a.txt gives a.txt.
   */
  override def getFileItemName: String = filePart.map(p => new File(p.getSubmittedFileName).getName).orNull

  override def getResourcePath: String = Option(request.getPathInfo).getOrElse("/")

  override def getRootUrl: String = HttpUtils.getRootUrl(h => Option(request.getHeader(h)), request.isSecure, applicationRootUrl)

  override def getHeader(name: String): String = request.getHeader(name)

  override def getContext: IAppContainer = appContainer

  override def getHttpServletRequest: HttpServletRequest = request

  /**
   * SHA-256 over the remote address and User-Agent joined by '|', with a missing agent counted as
   * empty, so the same address and agent always give the same 32 bytes.
   */
  override def createFingerprint(): Array[Byte] = MessageDigest.getInstance("SHA-256")
    .digest((getRemoteAddr + "|" + Option(getHeader("User-Agent")).getOrElse("")).getBytes(StandardCharsets.UTF_8))

  override def shouldBeBlocked: Boolean = limiters.get(getRemoteAddr).exists(_.shouldBlockRequests())

  override def markAsInvalid(context: IContext): Unit =
    // No session, or an anonymous session user, is reported to the limiter as anonymous.
    limiters.invalidRequest(getRemoteAddr, Option(context.getSession).forall(_.getUser(context).isAnonymous))
}
