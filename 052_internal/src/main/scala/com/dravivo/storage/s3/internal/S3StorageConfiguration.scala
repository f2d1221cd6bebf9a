/*
 * Declares the S3 setting names and reads their values in the forms the S3 code uses: optional
 * strings, durations, credentials, encryption materials and an SSL context. Each setting is
 * registered once, while the instance is constructed, with the configuration base, which later
 * sets values by name. The getters read the current value on each call, so they see updates. The
 * check methods test groups of settings that only work together and, when asked to report, throw
 * with the names that are missing.
 */
package com.dravivo.storage.s3.internal

import java.io.File
import java.util.Base64
import javax.crypto.spec.SecretKeySpec
import javax.net.ssl.SSLContext

import com.amazonaws.auth.{AWSCredentials, BasicAWSCredentials}
import com.amazonaws.services.s3.model.EncryptionMaterials
import com.dravivo.configuration.Configuration.Parameter.RichStringParameter
import com.dravivo.configuration.Configuration._
import org.apache.http.ssl.SSLContexts
import org.json.JSONArray
import org.osgi.service.component.annotations.Component

import scala.concurrent.duration._
import scala.util.Try

/**
 * Setting names as they appear in configuration maps. The same constants are used to register the
 * parameters and to name settings in error messages.
 */
object S3StorageConfiguration {
  val AccessKeyId = "com.dravivo.storage.s3.AccessKeyId"
  val SecretAccessKey = "com.dravivo.storage.s3.SecretAccessKey"
  val BucketName = "com.dravivo.storage.s3.BucketName"
  val ResourceNameSuffix = "com.dravivo.storage.s3.ResourceNameSuffix"
  val Region = "com.dravivo.storage.s3.Region"
  val EndPoint = "com.dravivo.storage.s3.EndPoint"
  val UseV2Auth = "com.dravivo.storage.s3.UseV2Auth"
  val UseSSE = "com.dravivo.storage.s3.UseSSE"
  /** A JSON array of {"key_id": ..., "key": base64 AES key}; the first key encrypts, all of them decrypt. */
  val EncryptionKeys = "com.dravivo.storage.s3.EncryptionKeys"
  val MaxConnections = "com.dravivo.storage.s3.MaxConnections"
  val ClientExecutionTimeout = "com.dravivo.storage.s3.ClientExecutionTimeout"
  val ConnectionTimeout = "com.dravivo.storage.s3.ConnectionTimeout"
  val SocketTimeout = "com.dravivo.storage.s3.SocketTimeout"
  val RequestTimeout = "com.dravivo.storage.s3.RequestTimeout"
  val UseCACertificates = "com.dravivo.storage.s3.UseCACertificates"
  /**
   * Unlike the others, these two names have no S3 prefix and are not registered in the class
   * below.
   */
  val CACertificates = "CACertificates"
  val JavaKeyStorePassword = "JavaKeyStorePassword"
  val ForceGlobalBucketAccessEnabled = "com.dravivo.storage.s3.ForceGlobalBucketAccessEnabled"
  val TokenServiceUrl = "com.dravivo.storage.s3.tokenService.Url"
  val TokenServiceUsername = "com.dravivo.storage.s3.tokenService.Username"
  val TokenServicePassword = "com.dravivo.storage.s3.tokenService.Password"
  val TokenServiceTimeoutInSeconds = "com.dravivo.storage.s3.tokenService.TimeoutInSeconds"
  val TokenServiceRetryIntervalInSeconds = "com.dravivo.storage.s3.tokenService.RetryIntervalInSeconds"
  val TokenServiceRefreshPercentage = "com.dravivo.storage.s3.tokenService.RefreshPercentage"
}

/** The S3 settings. A check method given `report = true` throws on a half-filled group of settings. */
@Component(service = Array(classOf[S3StorageConfiguration], classOf[com.dravivo.configuration.Configuration]))
class S3StorageConfiguration extends com.dravivo.configuration.Configuration {
  import S3StorageConfiguration._

  /**
   * Strings default to the empty string, which nonEmptyString turns into None, so an unset setting
   * and an empty one read alike.
   */
  private def string(name: String) = register(name, StringType, "")
  /**
   * Timeouts are optional and read as milliseconds. A value of 500 gives 500 ms, while null or an
   * empty string leaves None.
   */
  private def millis(name: String) = register[Option[FiniteDuration]](name, OptionOf(DurationType.Millis), None)

  private val AccessKeyIdParam = string(AccessKeyId)
  private val SecretAccessKeyParam = string(SecretAccessKey)
  private val BucketNameParam = string(BucketName)
  private val ResourceNameSuffixParam = string(ResourceNameSuffix)
  private val RegionParam = string(Region)
  private val EndPointParam = string(EndPoint)
  private val UseV2AuthParam = register(UseV2Auth, BooleanType, false)
  private val UseSSEParam = register(UseSSE, BooleanType, false)
  private val EncryptionKeysParam = string(EncryptionKeys)
  private val MaxConnectionsParam = register[Option[Int]](MaxConnections, OptionOf(IntType), None)
  private val ClientExecutionTimeoutParam = millis(ClientExecutionTimeout)
  private val ConnectionTimeoutParam = millis(ConnectionTimeout)
  private val SocketTimeoutParam = millis(SocketTimeout)
  private val RequestTimeoutParam = millis(RequestTimeout)
  private val UseCACertificatesParam = register(UseCACertificates, BooleanType, false)
  private val ForceGlobalBucketAccessEnabledParam = register(ForceGlobalBucketAccessEnabled, BooleanType, false)
  private val TokenServiceUrlParam = string(TokenServiceUrl)
  private val TokenServiceUsernameParam = string(TokenServiceUsername)
  private val TokenServicePasswordParam = string(TokenServicePassword)
  /**
   * Token service timings are read as whole seconds and default to ten seconds. The refresh
   * percentage defaults to 80.
   */
  private val TokenServiceTimeoutParam = register(TokenServiceTimeoutInSeconds, DurationType.Seconds, 10.seconds)
  private val TokenServiceRetryIntervalParam = register(TokenServiceRetryIntervalInSeconds, DurationType.Seconds, 10.seconds)
  private val TokenServiceRefreshPercentageParam = register(TokenServiceRefreshPercentage, IntType, 80)

  def bucketName: String = BucketNameParam.value
  /**
   * StringType passes a null input on as null. The Option turns that into an empty suffix.
   */
  def resourceNameSuffix: String = Option(ResourceNameSuffixParam.value).getOrElse("")
  def region: Option[String] = RegionParam.nonEmptyString
  def endPoint: Option[String] = EndPointParam.nonEmptyString
  def useV2Auth: Boolean = UseV2AuthParam.value
  def useSSE: Boolean = UseSSEParam.value
  def maxConnections: Option[Int] = MaxConnectionsParam.value
  def clientExecutionTimeout: Option[FiniteDuration] = ClientExecutionTimeoutParam.value
  def connectionTimeout: Option[FiniteDuration] = ConnectionTimeoutParam.value
  def socketTimeout: Option[FiniteDuration] = SocketTimeoutParam.value
  def requestTimeout: Option[FiniteDuration] = RequestTimeoutParam.value
  def forceGlobalBucketAccessEnabled: Boolean = ForceGlobalBucketAccessEnabledParam.value
  def tokenServiceUrl: Option[String] = TokenServiceUrlParam.nonEmptyString
  def tokenServiceUsername: Option[String] = TokenServiceUsernameParam.nonEmptyString
  def tokenServicePassword: Option[String] = TokenServicePasswordParam.nonEmptyString
  def tokenServiceTimeout: FiniteDuration = TokenServiceTimeoutParam.value
  def tokenServiceRetryInterval: FiniteDuration = TokenServiceRetryIntervalParam.value
  def tokenServiceRefreshPercentage: Int = TokenServiceRefreshPercentageParam.value

  /**
   * Yields credentials only when both the key id and the secret are non-empty. If only one of them
   * is set, the result is None.
   */
  def staticAWSCredentials: Option[AWSCredentials] =
    for (id <- AccessKeyIdParam.nonEmptyString; key <- SecretAccessKeyParam.nonEmptyString) yield new BasicAWSCredentials(id, key)

  /**
   * Only checks presence. isTokenServiceConfigValid is the check that can report a partly filled
   * group.
   */
  def isTokenServiceConfigured: Boolean = tokenServiceUrl.isDefined && tokenServiceUsername.isDefined && tokenServicePassword.isDefined

  def isStaticAWSCredentialsConfigValid(report: Boolean): Boolean =
    complete(report, Seq(AccessKeyId -> AccessKeyIdParam.nonEmptyString, SecretAccessKey -> SecretAccessKeyParam.nonEmptyString))

  /**
   * The three token service settings form one group. With report, setting only some of them
   * throws.
   */
  def isTokenServiceConfigValid(report: Boolean): Boolean = complete(report,
    Seq(TokenServiceUrl -> tokenServiceUrl, TokenServiceUsername -> tokenServiceUsername, TokenServicePassword -> tokenServicePassword))

  /**
   * Parses the keys only to see whether they parse. Malformed JSON, a missing field or bad base64
   * gives false, or with report an exception that carries the cause. An empty setting parses to
   * Nil and counts as valid.
   */
  def isEncryptionConfigurationValid(report: Boolean): Boolean = Try(encryptionKeys).fold(e =>
    if (report) throw new IllegalArgumentException(s"'$EncryptionKeys' is not a JSON array of key_id and base64 key", e) else false, _ => true)

  /** The client-side encryption keys, tagged by key id, the first one first. */
  def encryptionKeys: List[EncryptionMaterials] = EncryptionKeysParam.nonEmptyString.fold(List.empty[EncryptionMaterials]) { json =>
    // Each element must be an object with the string fields key and key_id. The key is decoded
    // from base64 as AES key bytes, and key_id is attached as its description. The list keeps
    // array order, so the first element is the key S3ClientBuilder encrypts with.
    val keys = new JSONArray(json)
    (0 until keys.length()).toList.map(keys.getJSONObject).map(key =>
      new EncryptionMaterials(new SecretKeySpec(Base64.getDecoder.decode(key.getString("key")), "AES")).addDescription("key_id", key.getString("key_id")))
  }

  /** With UseCACertificates, trusts (and presents) what the runtime's certificate processor put in the JVM key store. */
  def sslContext: Option[SSLContext] = if (!UseCACertificatesParam.value) None else sys.props.get("javax.net.ssl.trustStore").map { store =>
    // There is no context without the trustStore system property, even when UseCACertificates is
    // set. A missing password property gives an empty password, and the one password opens both
    // the store and its private keys.
    val password = sys.props.getOrElse("javax.net.ssl.trustStorePassword", "").toCharArray
    SSLContexts.custom().loadTrustMaterial(new File(store), password).loadKeyMaterial(new File(store), password, password).build()
  }

  /**
   * Splits the group into set and unset settings, and the group is valid only when none is unset.
   * report throws only for a partial group. Example: with the URL and username set but not the
   * password, the message says the password must be set along with the other two. A wholly unset
   * group quietly returns false.
   */
  private def complete(report: Boolean, settings: Seq[(String, Option[String])]): Boolean = {
    val (set, unset) = settings.partition(_._2.isDefined)
    if (report && set.nonEmpty && unset.nonEmpty)
      throw new IllegalArgumentException(s"${unset.map(s => s"'${s._1}'").mkString(", ")} must be set along with ${set.map(s => s"'${s._1}'").mkString(", ")}")
    unset.isEmpty
  }
}
