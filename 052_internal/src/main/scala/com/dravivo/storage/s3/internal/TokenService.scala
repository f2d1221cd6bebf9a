/*
 * Supplies S3 credentials either from a token service or from a web identity. The token handler
 * keeps the latest session credentials and re-fetches them on a single daemon scheduler thread. A
 * generation counter, raised whenever a restart happens, makes fetches scheduled under an older
 * generation drop out. Fetching begins only after the certificate processor reports ready, and the
 * credentials provider just asks the handler for its current token.
 */
package com.dravivo.storage.s3.internal

import java.time.{Duration => JDuration, Instant}
import java.util.concurrent.{Executors, TimeUnit}

import com.amazonaws.auth.{AWSCredentials, AWSCredentialsProvider, BasicSessionCredentials, WebIdentityTokenCredentialsProvider}
import com.dravivo.http.internal.InternalHttp
import com.dravivo.logging.ILogNode
import org.json.JSONObject

import scala.concurrent.duration._
import scala.util.{Failure, Success, Try}

/** Temporary S3 credentials, kept fresh from a token service. */
trait TokenHandler {
  def credentials: AWSCredentials
  def handleConfigurationUpdate(): Unit
  def onCertificateProcessorReady(): Unit
}

class DateTimeNow {
  def apply(): Instant = Instant.now()
}

class ThreadPoolScheduler {
  /**
   * One daemon thread runs the scheduled fetches one after another and does not keep the JVM
   * alive.
   */
  private val executor = Executors.newSingleThreadScheduledExecutor { (r: Runnable) =>
    val thread = new Thread(r, "S3 token service"); thread.setDaemon(true); thread
  }

  def schedule(delay: FiniteDuration)(action: => Unit): Unit = executor.schedule((() => action): Runnable, delay.toMillis, TimeUnit.MILLISECONDS)
}

/**
 * POSTs to the token service URL with basic authentication and reads a JSON answer with AccessKeyId, SecretAccessKey,
 * SessionToken and Expiration (ISO-8601). Fetches once certificates are ready, again after the refresh percentage of
 * the token's lifetime, and after the retry interval when a fetch fails.
 */
class TokenServiceTokenHandler(http: InternalHttp, config: S3StorageConfiguration, now: DateTimeNow,
                              scheduler: ThreadPoolScheduler, logger: ILogNode) extends TokenHandler {
  /**
   * Volatile because credentials reads it without taking the lock that fetch holds while storing
   * it.
   */
  @volatile private var token: Option[AWSCredentials] = None
  private var certificatesReady = false
  private var settings: Option[(String, String, String)] = None
  /**
   * Raised by each restart. A scheduled fetch carries the generation it started with and does
   * nothing once that generation is stale.
   */
  private var generation = 0

  override def credentials: AWSCredentials = token.getOrElse(throw new IllegalStateException("No credentials from the S3 token service yet"))

  override def handleConfigurationUpdate(): Unit = restart()

  override def onCertificateProcessorReady(): Unit = synchronized { certificatesReady = true; restart() }

  private def restart(): Unit = synchronized {
    val current = for (url <- config.tokenServiceUrl; user <- config.tokenServiceUsername; password <- config.tokenServicePassword) yield (url, user, password)
    // Restarts when the settings changed or there is no token yet. Unchanged settings with a token
    // keep the running refresh cycle. If any of the three settings is missing, the token is
    // cleared and nothing is scheduled.
    if (current != settings || token.isEmpty) {
      settings = current
      generation += 1
      token = None
      // Before the certificates are ready only the settings are recorded, and
      // onCertificateProcessorReady starts the first fetch.
      if (certificatesReady) current.foreach(fetch(_, generation))
    }
  }

  private def fetch(setting: (String, String, String), fetchGeneration: Int): Unit = synchronized {
    // A stale generation ends the chain, so neither a fetch nor a reschedule happens.
    if (fetchGeneration == generation) Try {
      val (url, user, password) = setting
      val json = new JSONObject(http.postWithBasicAuthentication(url, user, password, config.tokenServiceTimeout))
      (new BasicSessionCredentials(json.getString("AccessKeyId"), json.getString("SecretAccessKey"), json.getString("SessionToken")),
        Instant.parse(json.getString("Expiration")))
    } match {
      case Success((credentials, expiration)) =>
        token = Some(credentials)
        // An expiry already in the past counts as zero, so the next fetch is scheduled at once.
        // Example: with 600000 ms left and 80 percent, the refresh runs after 480000 ms.
        val lifetime = JDuration.between(now(), expiration).toMillis max 0L
        scheduler.schedule((lifetime * config.tokenServiceRefreshPercentage / 100).millis)(fetch(setting, fetchGeneration))
      case Failure(e) =>
        logger.error(s"Could not get credentials from the S3 token service, retrying in ${config.tokenServiceRetryInterval}", e)
        // Retries keep the same settings and generation after the fixed retry interval, repeating
        // until a fetch succeeds or the generation changes.
        scheduler.schedule(config.tokenServiceRetryInterval)(fetch(setting, fetchGeneration))
    }
  }
}

class TokenServiceCredentialsProvider(tokenHandler: TokenHandler) extends AWSCredentialsProvider {
  override def getCredentials: AWSCredentials = tokenHandler.credentials
  /**
   * Does nothing, because the handler's own schedule keeps the token fresh.
   */
  override def refresh(): Unit = ()
}

/** Web identity (role ARN plus token file) credentials; each setting defaults to its AWS environment variable. */
class CustomizableWebIdentityTokenCredentialsProvider(roleArn: Option[String] = sys.env.get("AWS_ROLE_ARN"),
                                                      tokenFile: Option[String] = sys.env.get("AWS_WEB_IDENTITY_TOKEN_FILE"),
                                                      sessionName: Option[String] = sys.env.get("AWS_ROLE_SESSION_NAME"))
  extends AWSCredentialsProvider {
  /**
   * The delegate is built on first use. Unset settings reach the builder as null.
   */
  private lazy val delegate = WebIdentityTokenCredentialsProvider.builder()
    .roleArn(roleArn.orNull).webIdentityTokenFile(tokenFile.orNull).roleSessionName(sessionName.orNull).build()

  override def getCredentials: AWSCredentials = delegate.getCredentials
  override def refresh(): Unit = delegate.refresh()
}
