/*
 * Builds and caches an Azure blob container handle from configuration, and rebuilds it lazily
 * after relevant settings change. ClientProvider keeps the cached container and two flags under
 * its own lock. handleConfigurationUpdate clears the cache and validates the credentials, and
 * getClient then creates the container once through the companion's createAzureBlobContainer. The
 * companion turns the credentials into a connection string, builds a storage account with the
 * injected createAccount function, applies timeout, parallelism and retry options, and can create
 * the container on the server. Missing or invalid settings surface as IllegalArgumentException
 * messages that name the configuration keys to check.
 */
package com.dravivo.storage.azure.internal

import com.dravivo.logging.ILogNode
import com.microsoft.azure.storage.blob.BlobRequestOptions
import com.microsoft.azure.storage.{RetryPolicyFactory, StorageException}

import scala.util.{Failure, Success, Try}

/**
 * createAccount turns a connection string into a StorageAccount; retryPolicyFactory, when given,
 * is set on the request options of the client built here.
 */
class ClientProvider(val logger: ILogNode, val config: Configuration,
                     val createAccount: String => StorageAccount,
                     val retryPolicyFactory: Option[RetryPolicyFactory] = None) {
  // Indicates whether configuration is complete
  private var isConfigurationComplete = false
  // Flag to indicate that we have attempted to load a client at least once
  private var hasClientLoaded = false
  @volatile private var client: Option[BlobContainer] = None

  /**
   * isConfigurationComplete starts false and only handleConfigurationUpdate sets it, so this
   * throws until an update touching a client key has arrived.
   */
  def getClient: BlobContainer = synchronized {
    if (!isConfigurationComplete) {
      throw new IllegalArgumentException(s"No Azure storage account settings, $getRequiredSetting and '${Configuration.ContainerName}' configuration values set correctly?")
    }
    // Creation is attempted until it returns. If it yields None, later calls report invalid
    // settings without retrying until handleConfigurationUpdate resets this flag.
    if (!hasClientLoaded) {
      // Yields None when credentials or container name are unset; if account or container creation
      // throws, hasClientLoaded stays false and the next call tries again.
      client = ClientProvider.createAzureBlobContainer(retryPolicyFactory)(config, createAccount)
      hasClientLoaded = true
    }
    client getOrElse {
      throw new IllegalArgumentException(s"Invalid Azure storage account settings, $getRequiredSetting and '${Configuration.ContainerName}' configuration values set correctly?")
    }
  }

  def handleConfigurationUpdate(updatedKeys: Set[String]): Unit = synchronized {
    val existingClientConfigKeys = Set(
      Configuration.AccountKey,
      Configuration.AccountName,
      Configuration.ContainerName,
      Configuration.ParallelismFactor,
      Configuration.SharedAccessSignature,
      Configuration.BlobEndpoint
    )
    // Updates to unrelated keys leave the cached container in place.
    if (updatedKeys.intersect(existingClientConfigKeys).nonEmpty) {
      client = None
      hasClientLoaded = false
      // Set even when no credentials are configured; getClient then reports invalid settings
      // rather than missing ones, because creation yields None.
      isConfigurationComplete = true
      // Fails early when the updated credentials cannot produce a storage account
      config.credentials.map(credentials => ClientProvider.initializeAccount(credentials, config.useHttps, config.blobEndpoint, createAccount).get)
    }
  }

  /**
   * Chooses which keys to name in error messages from the type of credentials currently
   * configured.
   */
  private def getRequiredSetting: String = {
    config.credentials match {
      case Some(_: UserAndKey) => s"are '${Configuration.AccountName}', '${Configuration.AccountKey}'"
      case Some(_: SharedAccessSignatureToken) => s"are '${Configuration.SharedAccessSignature}', '${Configuration.BlobEndpoint}'"
      case None => s"are '${Configuration.AccountName}' and '${Configuration.AccountKey}' (or '${Configuration.SharedAccessSignature}' and '${Configuration.BlobEndpoint}')"
    }
  }
}

private[internal] object ClientProvider {

  //noinspection ScalaStyle
  def createAzureBlobContainer
  (retryPolicyFactory: Option[RetryPolicyFactory] = None)
  (config: Configuration, createAccount: String => StorageAccount): Option[BlobContainer] = {
    // Both values must be present; if either is None the result is None and no account is built.
    for {
      credentials <- config.credentials
      containerName <- config.containerName
    } yield createAzureBlobContainer(credentials, containerName, config, retryPolicyFactory, createAccount)
  }

  private def createAzureBlobContainer(auth: Authorization, containerName: String, config: Configuration,
                                       retryPolicyFactory: Option[RetryPolicyFactory],
                                       createAccount: String => StorageAccount): BlobContainer = {
    // get rethrows the IllegalArgumentException from initializeAccount when the connection string
    // is rejected.
    val account = initializeAccount(auth, config.useHttps, config.blobEndpoint, createAccount).get
    val blobRequestOptions = new BlobRequestOptions
    // Durations are converted to milliseconds; an unset timeout or execution limit leaves that
    // option untouched.
    config.timeoutInterval.foreach(duration => blobRequestOptions.setTimeoutIntervalInMs(duration.toMillis.asInstanceOf[Int]))
    config.maximumExecutionTime.foreach(duration => blobRequestOptions.setMaximumExecutionTimeInMs(duration.toMillis.asInstanceOf[Int]))
    blobRequestOptions.setConcurrentRequestCount(config.parallelismFactor)

    retryPolicyFactory.foreach(blobRequestOptions.setRetryPolicyFactory(_))

    val client = account.createCloudBlobClient(blobRequestOptions)
    val blobContainer = client.getContainerReference(containerName)
    if (config.createContainerIfNotExists) {
      Try {
        blobContainer.createIfNotExists()
      } match {
        case Success(_) => // all ok
        // Authentication failures are rewrapped with a hint about which credential keys to check;
        // getErrorCode may be null, hence the Option, and any other failure propagates unchanged.
        case Failure(e: StorageException) if Option(e.getErrorCode).contains("AuthenticationFailed") =>
          val message = s"Server failed to authenticate the request, is ${authenticationKey(config)} set correctly?"
          throw new IllegalArgumentException(message, e)
        case Failure(ex) => throw ex
      }
    }
    // When createContainerIfNotExists is false, the reference is returned without any call that
    // creates the container.
    blobContainer
  }

  private def getRequiredSetting(auth: Authorization): String = {
    auth match {
      case _: UserAndKey => s"are '${Configuration.AccountName}', '${Configuration.AccountKey}'"
      case _: SharedAccessSignatureToken => s"are '${Configuration.SharedAccessSignature}', '${Configuration.BlobEndpoint}'"
    }
  }

  /**
   * Names the secret-bearing keys most likely wrong when the server rejects authentication, unlike
   * getRequiredSetting, which lists the required pair.
   */
  private def authenticationKey(configuration: Configuration): String = {
    configuration.credentials match {
      case Some(_: UserAndKey) => s"'${Configuration.AccountKey}' or '${Configuration.AccountName}'"
      case Some(_: SharedAccessSignatureToken) => s"'${Configuration.SharedAccessSignature}', '${Configuration.BlobEndpoint}'"
      case None => s"'${Configuration.AccountKey}' or '${Configuration.SharedAccessSignature}'"
    }
  }

  /**
   * Example: UserAndKey with useHttps true and blobEndpoint Some(e) gives
   * "DefaultEndpointsProtocol=https;" plus the key fragment plus ";BlobEndpoint=" and e. A token's
   * fragment gets no protocol prefix.
   */
  private def initializeAccount(auth: Authorization, useHttps: Boolean, blobEndpoint: Option[String],
                                createAccount: String => StorageAccount): Try[StorageAccount] = {
    val containerConnectionString = auth match {
      case key: UserAndKey => s"DefaultEndpointsProtocol=${if (useHttps) "https" else "http"};" + key.connectionStringFragment
      case token: SharedAccessSignatureToken => token.connectionStringFragment
    }
    val withBlobEndpoint = blobEndpoint.fold(containerConnectionString)(endpoint => containerConnectionString + s";BlobEndpoint=$endpoint")
    // Any failure from createAccount becomes an IllegalArgumentException that keeps the original
    // as its cause.
    Try(createAccount(withBlobEndpoint)) recoverWith {
      case e =>
        def errorMessage = s"Invalid connection string, ${getRequiredSetting(auth)} set correctly?"
        Failure(new IllegalArgumentException(errorMessage, e))
    }
  }
}
