/*
 * Reads, writes, sizes and deletes blobs in Azure Blob Storage by string key, as an OSGi component
 * registered as StorageService that also listens for configuration-updated events. Blob access
 * goes through getBlobReference, which asks ClientProvider for its current client each time.
 * Configuration events hand the changed keys to the same ClientProvider. Reads and size lookups
 * check existence first, and Azure calls run inside wrapException.
 */
package com.dravivo.storage.azure.internal

import java.util.UUID

import org.apache.commons.io.IOUtils
import org.osgi.service.component.annotations._
import org.osgi.service.event.{Event, EventHandler}

import java.io.InputStream
import com.dravivo.logging.ILogManager
import com.dravivo.storage._
import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import com.microsoft.azure.storage.{CloudStorageAccount, StorageException}

import scala.jdk.CollectionConverters._
import scala.util._

@Component(
  service = Array(classOf[StorageService]),
  property = Array("event.topics:String=com/dravivo/events/configuration/updated")
)
class AzureStorageService @Activate() (
  @Reference logManager: ILogManager,
  @Reference val config: Configuration
)
    extends AbstractStorageService
    with EventHandler {

  protected override val logger = logManager.getLogNode("StorageAzure")

  protected val clientProvider = new ClientProvider(
    logger,
    config,
    connectionString => new AzureStorageAccount(CloudStorageAccount.parse(connectionString))
  )

  override def handleEvent(event: Event): Unit = {
    // The event's "config" property is cast to a Java map, and only its key names are forwarded,
    // as an immutable Scala set.
    val updates = event.getProperty("config").asInstanceOf[java.util.Map[String, _]].keySet.asScala.toSet
    clientProvider.handleConfigurationUpdate(updates)
  }

  override def doRetrieve(key: String): InputStream = wrapException {
    getBlobReference(key, verifyExistence = true).openInputStream()
  }

  override def doRetrieve(key: String, start: Long, length: Long): InputStream = wrapException {
    // Reads a range of length bytes from offset start; for example, start 100 and length 50 covers
    // bytes 100 to 149.
    getBlobReference(key, verifyExistence = true).openInputStream(start, length, null, null, null)
  }

  override def doStore(key: String, content: InputStream): Unit = wrapException {
    // Using.resource closes the blob output stream even if the copy fails. The caller's content
    // stream is left open.
    Using.resource(getBlobReference(key).openOutputStream()) { outputStream =>
      IOUtils.copy(content, outputStream)
    }
  }

  override def doGetStoredSize(key: String): Long = wrapException {
    val blob = getBlobReference(key, verifyExistence = true)
    // A fresh reference's properties are not loaded, so the attributes are fetched first, letting
    // getLength report the stored blob.
    blob.downloadAttributes()
    blob.getProperties.getLength
  }

  /**
   * Delegates to the inherited getStoredSize rather than calling doGetStoredSize directly.
   */
  override def doGetContentLength(key: String): Long = getStoredSize(key)

  override def doDelete(key: String): Unit = {
    // only keys that are UUIDs are deleted
    def isValid(key: String) = Try(UUID.fromString(key)).isSuccess

    // A key such as "report.pdf" is skipped without any error. deleteIfExists also makes deleting
    // a missing blob a no-op.
    if (isValid(key)) {
      wrapException(getBlobReference(key).deleteIfExists())
    }
  }

  private def getBlobReference(key: String, verifyExistence: Boolean = false) = {
    val blobRef = clientProvider.getClient.getBlockBlobReference(key)
    // The existence check costs an extra service call before the actual read.
    if (verifyExistence && !blobRef.exists()) {
      throw new FileNotFoundInStorageException(s"File not found on Azure Blob Storage for key '$key'")
    }
    blobRef
  }

  override def toString(): String = {
    // Option guards against a null config, and "undefined" is shown when no container name is set.
    s"Azure Storage, container: ${Option(config).flatMap(_.containerName).getOrElse("undefined")}"
  }

  private def wrapException[T](action: => T) = {
    Try(action) match {
      case Success(v) => v
      // Only a timeout StorageException is rewrapped as DravivoRuntimeException; every other
      // failure, including FileNotFoundInStorageException, is rethrown unchanged.
      case Failure(e: StorageException) if e.getErrorCode == "OperationTimedOut" =>
        throw new DravivoRuntimeException(s"A timeout occurred while communicating with Azure storage: '${e.getMessage}'", e)
      case Failure(e) => throw e
    }
  }

}
