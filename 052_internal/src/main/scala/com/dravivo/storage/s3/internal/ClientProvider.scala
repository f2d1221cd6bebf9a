/*
 * Builds and caches an AWS S3 client once two conditions hold: the configuration has passed
 * validation and SSL certificate setup has finished. Configuration updates and the
 * certificate-ready signal both lead to one rebuild step. That step creates a client when none
 * exists yet, or recreates it when a client-relevant key changed. The readiness flags and the
 * cached client are volatile fields shared by all callers. Credentials are resolved through a
 * chain of token service, static keys, then system properties and web identity token.
 */
package com.dravivo.storage.s3.internal

import javax.net.ssl.SSLContext

import com.amazonaws.ClientConfiguration
import org.apache.http.conn.ssl.SSLConnectionSocketFactory
import com.amazonaws.auth._
import com.amazonaws.services.s3.AmazonS3
import com.dravivo.basis.conf.MxRuntimeConfiguration

import scala.util.Try

private[internal] class ClientProvider(
    config: S3StorageConfiguration,
    tokenHandler: TokenHandler,
    s3ClientBuilder: S3ClientBuilder,
    runtimeConfiguration: MxRuntimeConfiguration
) {
  // Configuration key names
  import S3StorageConfiguration._

  /**
   * Only an update touching one of these keys forces a rebuild; an update changing only other keys
   * keeps the current client.
   */
  private val relevantClientConfigKeys = Set(
    // Credentials:
    AccessKeyId,
    SecretAccessKey,
    Region,
    EndPoint,
    UseV2Auth,
    EncryptionKeys,
    // ClientConfiguration:
    MaxConnections,
    ClientExecutionTimeout,
    ConnectionTimeout,
    SocketTimeout,
    RequestTimeout,
    // SSL:
    UseCACertificates,
    CACertificates,
    JavaKeyStorePassword,
    ForceGlobalBucketAccessEnabled,
    // Token service configuration:
    TokenServiceUrl,
    TokenServiceUsername,
    TokenServicePassword,
    // Token service timing config:
    TokenServiceTimeoutInSeconds,
    TokenServiceRetryIntervalInSeconds,
    TokenServiceRefreshPercentage
  )

  @volatile private var client: Option[AmazonS3] = None

  /**
   * The certificate check runs first, so before onCertificateProcessorReady callers get that
   * message instead of the missing-client one.
   */
  def getClient: AmazonS3 = {
    if (!isCertificateProcessorReady)
      throw new IllegalStateException("S3 client cannot be used before SSL certificate configuration is finished")

    client.getOrElse(
      throw new IllegalStateException(
        s"S3 client not set, either '$AccessKeyId' and '$SecretAccessKey' need to be set, " +
        s"or Token Service needs to be configured, or " +
        "environment for DefaultAWSCredentialsProviderChain needs to be set up"
      )
    )
  }

  @volatile private var isConfigurationComplete = false
  @volatile private var isCertificateProcessorReady = false

  private def updateClient(configurationChanged: Boolean): Unit = {
    // Example: the first complete configuration builds a client even if it changed no relevant
    // key; a later MaxConnections change rebuilds it; an unrelated key change does nothing.
    if (isConfigurationComplete && isCertificateProcessorReady && (configurationChanged || client.isEmpty)) {
      client = Option(createAmazonClient())
    }
  }

  def handleConfigurationUpdate(updatedKeys: Set[String]): Unit = {
    val hasStaticCredentials =
      config.isStaticAWSCredentialsConfigValid(updatedKeys.contains(AccessKeyId) || updatedKeys.contains(SecretAccessKey))
    val hasTokenServiceCredentials = config.isTokenServiceConfigValid(
      updatedKeys.contains(TokenServiceUrl) || updatedKeys.contains(TokenServiceUsername) || updatedKeys.contains(
        TokenServicePassword
      )
    )
    val storageServiceIsS3 = getClass.getPackage.getName.startsWith(runtimeConfiguration.storageService)
    lazy val hasFallbackCredentials = storageServiceIsS3 && Try(fallbackCredentialsProvider.getCredentials).isSuccess
    val hasValidEncryptionConfig = config.isEncryptionConfigurationValid(updatedKeys.contains(EncryptionKeys))
    isConfigurationComplete = storageServiceIsS3 && hasValidEncryptionConfig && (hasStaticCredentials || hasTokenServiceCredentials || hasFallbackCredentials)
    updateClient(configurationChanged = (updatedKeys intersect relevantClientConfigKeys).nonEmpty)
  }

  def onCertificateProcessorReady(): Unit = {
    isCertificateProcessorReady = true
    updateClient(configurationChanged = false)
  }

  private def createAmazonClient(): AmazonS3 = {
    val credentials: AWSCredentialsProvider = this.credentialsProvider()

    val clientConfig = new ClientConfiguration()
    config.maxConnections foreach clientConfig.setMaxConnections
    // Durations are converted to milliseconds and narrowed to Int; options left unset keep the SDK
    // defaults.
    config.clientExecutionTimeout foreach (duration => clientConfig.setClientExecutionTimeout(duration.toMillis.toInt))
    config.connectionTimeout foreach (duration => clientConfig.setConnectionTimeout(duration.toMillis.toInt))
    config.socketTimeout foreach (duration => clientConfig.setSocketTimeout(duration.toMillis.toInt))
    config.requestTimeout foreach (duration => clientConfig.setRequestTimeout(duration.toMillis.toInt))
    // A configured SSL context replaces the HTTP client's socket factory, so connections use its
    // trust material.
    config.sslContext foreach { context: SSLContext =>
      val factory = new SSLConnectionSocketFactory(context)
      clientConfig.getApacheHttpClientConfig.setSslSocketFactory(factory)
    }
    // Forces the older S3 signer instead of the SDK's default signing.
    if (config.useV2Auth) {
      clientConfig.setSignerOverride("S3SignerType")
    }

    s3ClientBuilder.build(credentials, clientConfig)
  }

  private def credentialsProvider(): AWSCredentialsProvider = {
    val tokenServiceCredentialsProvider =
      Option.when(config.isTokenServiceConfigured)(new TokenServiceCredentialsProvider(tokenHandler)).toSeq
    val staticCredentialsProvider = config.staticAWSCredentials.map(new AWSStaticCredentialsProvider(_))
    // The chain returns credentials from the first provider that yields them: token service, then
    // static keys, then fallback.
    new AWSCredentialsProviderChain(
      (tokenServiceCredentialsProvider ++ staticCredentialsProvider :+ this.fallbackCredentialsProvider).toArray: _*
    )
  }

  /**
   * Lazy val, so one fallback chain instance serves both the completeness check and every client
   * built.
   */
  private[internal] lazy val fallbackCredentialsProvider: AWSCredentialsProvider = ClientProvider.fallbackCredentialsProvider
}

object ClientProvider {
  /**
   * Returns a new chain on each call; the instance caches its own copy in its lazy val.
   */
  private[internal] def fallbackCredentialsProvider: AWSCredentialsProvider = {
    new AWSCredentialsProviderChain(
      new SystemPropertiesCredentialsProvider,
      new CustomizableWebIdentityTokenCredentialsProvider
    )
  }
}
