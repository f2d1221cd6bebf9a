/*
 * Authenticates an incoming web service call according to the published service's header
 * authentication mode, then runs the caller's action with a context from the resulting session.
 * NONE uses a system session. USERNAMEPASSWORD reads username and password from the header's first
 * child element and logs in through the login manager. CUSTOM imports that first element with an
 * import mapping, passes the result to the header microflow inside a system transaction, and turns
 * the returned object into a user. Every failure surfaces as a WebserviceException with a "Client"
 * or "Server" fault code.
 */
package com.dravivo.integration.webservices.publish.handling

import java.io.ByteArrayInputStream
import java.nio.charset.StandardCharsets

import com.dravivo.basis.action.Context
import com.dravivo.basis.session._
import com.dravivo.basis.value.{EmptyValue, DravivoValue, ObjectValue}
import com.dravivo.core.CoreException
import com.dravivo.integration.importer.ImportParameter
import com.dravivo.integration.importer.xml.XmlImporter
import com.dravivo.integration.internal.InternalIntegration
import com.dravivo.integration.model.webservices.{ModelHeaderAuthentication, ModelVersionedService}
import com.dravivo.integration.{IntegrationConstants, WebserviceException}
import com.dravivo.model.microflows.ModelCommitEnum
import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoObject}
import javax.xml.namespace.QName
import org.apache.axiom.om._

import scala.jdk.CollectionConverters._
import scala.util.{Failure, Success, Using}

class WebServiceCallHeaderProcessor(val integration: InternalIntegration) {
  private val component = integration.component
  private val core = component.core
  private val logger = core.getLogger(IntegrationConstants.WebServicesLogNodeName)
  private val loginManager = new LoginManagerImpl(core, component, WebServiceUserValidator)

  def withAuthentication(publishedService: ModelVersionedService, header: Option[OMElement])(action: Context => Unit): Unit = {
    val authentication = publishedService.headerAuthentication

    // Each branch either yields an optional session or throws; a None here means the login itself
    // was rejected rather than the header being missing.
    val closeableSession = authentication match {
      case ModelHeaderAuthentication.NONE =>
        Some(new SystemSession(component))
      case ModelHeaderAuthentication.USERNAMEPASSWORD =>
        header.fold(throwNoHeader)(authenticateUserNamePasswordHeader)
      case ModelHeaderAuthentication.CUSTOM =>
        header.fold(throwNoHeader)(authenticateCustomHeader(publishedService, _))
    }

    closeableSession match {
      // Using.resource closes the session whether the action returns normally or throws.
      case Some(session) => Using.resource(session)(s => action(s.createContext()))
      case None => throw WebserviceException("Client", "Login failed")
    }
  }

  private def throwNoHeader: Nothing =
    throw WebserviceException("Server", "Could not authenticate user, no header provided")

  private def authenticateUserNamePasswordHeader(header: OMElement) = {
    val authentication = getAuthentication(header)

    // Checking the combined case first means a header with neither value reports both as missing,
    // not just the username.
    if (authentication._1.isEmpty && authentication._2.isEmpty) {
      throw WebserviceException("Client", "No username and password found in the request header")
    }
    if (authentication._1.isEmpty) {
      throw WebserviceException("Client", "No username found in the request header")
    }
    if (authentication._2.isEmpty) {
      throw WebserviceException("Client", "No password found in the request header.")
    }

    // Only the (Some, Some) case can reach this line, because the three checks above throw for
    // every other combination.
    val (username, password) = authentication match { case (Some(username), Some(password)) => (username, password) }
    authenticateUser(username.getText, password.getText)
  }

  private def getAuthentication(header: OMElement) = {
    // Only the header's first child is inspected, and username and password are matched by
    // unqualified local name; with no children both come back None.
    val authenticationElement = header.getChildElements.asScala.nextOption().map(_.asInstanceOf[OMElement])

    val usernameElement = authenticationElement.map(_.getFirstChildWithName(new QName("username"))).orNull
    val passwordElement = authenticationElement.map(_.getFirstChildWithName(new QName("password"))).orNull

    (Option(usernameElement), Option(passwordElement))
  }

  /**
   * A None from login (bad credentials) is passed up to withAuthentication. Only CoreException is
   * mapped to a "Server" fault; other exceptions propagate unchanged.
   */
  private def authenticateUser(username: String, password: String) = {
    try {
      loginManager.login(username, password, requestOption = None)
        .map(user => {
          user.loginSuccessful(core.getConfiguration.shouldTrackWebServiceUserLastLogin)
          new VolatileSession(component, user)
        })
    } catch {
      case e: CoreException =>
        throw WebserviceException("Server", "Internal server error, please contact your provider for more information", e)
    }
  }

  /**
   * The microflow runs with withTransaction = false so it joins the transaction started here. The
   * catch wraps every Throwable, so "Client" faults raised by the helpers below are re-raised as a
   * "Server" internal error after rollback. The system session closes on exit, but the returned
   * VolatileSession is separate.
   */
  private def authenticateCustomHeader(publishedService: ModelVersionedService, header: OMElement): Option[VolatileSession] = {
    Using.resource(new SystemSession(component)) { systemSession =>
      val systemContext = systemSession.createContext()

      try {
        systemContext.startTransaction()

        val microflowParameters = processInputParameters(systemContext, publishedService, header)
        val user = createUserForCustomHeader(
          systemContext,
          integration.executeMicroflow(systemContext, publishedService.headerMicroflow, microflowParameters, withTransaction = false).get
        )

        systemContext.endTransaction()

        // Validation feedback is logged as a warning but does not fail the login.
        systemContext.getDataValidationList.asScala.foreach(dvFeedback =>
          logger.warn(s"Validation failed for object '${dvFeedback.guid}' after execution of microflow " +
            s"'${publishedService.headerMicroflow}' : ${dvFeedback.errorFields}")
        )
        systemContext.getDataValidationList.clear()

        user.loginSuccessful(core.getConfiguration.shouldTrackWebServiceUserLastLogin)
        Some(new VolatileSession(component, user))
      } catch {
        case e: Throwable =>
          systemContext.rollbackTransaction()
          throw WebserviceException("Server", "Internal server error, please contact your provider for more information", e)
      }
    }
  }

  private def processInputParameters(systemContext: Context, publishedService: ModelVersionedService, header: OMElement): Map[String, Option[DravivoValue]] = {
    try {
      // collect drops non-element nodes such as whitespace text; next throws if no element exists,
      // which the catch turns into a "Client" fault. toStringWithConsume serialises the element
      // while consuming the underlying stream.
      val children = header.getChildElements.asScala.collect({ case element: OMElement => element })
      val authenticationElementText = children.next.toStringWithConsume()

      // Encoded as UTF-8, which the XML parser assumes when no declaration is present.
      Using.resource(new ByteArrayInputStream(authenticationElementText.getBytes(StandardCharsets.UTF_8))) { headerStream =>
        val mappingName = publishedService.headerImportMapping
        val mapping = integration.model.importMappings.getOrElse(mappingName, throw new DravivoRuntimeException(s"No mapping found with name: $mappingName"))
        val parameter = ImportParameter(
          mapping = mapping,
          mappingParameter = EmptyValue,
          objectHandlingBackup = Some(publishedService.objectHandlingBackup),
          commitType = ModelCommitEnum.NO
        )
        val importer = new XmlImporter(integration, systemContext)
        val result = importer.importStream(headerStream, parameter) match {
          case Success(r) =>
            // Only the first imported object is used; an empty import yields a None argument.
            r.headOption.map(ObjectValue(_))
          case Failure(f) =>
            throw f
        }

        val inputParameters = core.getInputParameters(publishedService.headerMicroflow)
        // The result is bound to whichever parameter name the key set yields first, so this
        // assumes a single-parameter microflow; a microflow without parameters throws here.
        Map(inputParameters.keySet.iterator.next -> result)
      }
    } catch {
      case e: Throwable =>
        throw WebserviceException("Client", "Couldn't handle authentication header.", e)
    }
  }

  /**
   * Inactive and blocked users get the same generic client message; the user name appears only in
   * the server log.
   */
  private def createUserForCustomHeader(context: IContext, userObject: Option[DravivoValue]) = {
    userObject match {
      case Some(value: ObjectValue) =>
        val dravivoObject: IDravivoObject = value.value
        val user = new User(component, context, dravivoObject)
        if (!user.isActive) {
          logger.warn(s"Login FAILED: user '${user.getName}' is not active")
          throw WebserviceException("Client", "Authentication failed.")
        }
        if (user.isBlocked) {
          logger.warn(s"Login FAILED: user '${user.getName}' is blocked")
          throw WebserviceException("Client", "Authentication failed.")
        }
        user
      case _ =>
        logger.error("No user returned by custom header microflow.")
        throw WebserviceException("Client", "Authentication failed.")
    }
  }
}
