/*
 * Stores, reads, sizes and deletes objects in one S3 bucket, naming each object by appending the
 * configured suffix to the caller's key. Each operation asks ClientProvider for a client at call
 * time. Configuration-update and certificate-ready events are passed on to that provider and to
 * the token handler. A store peeks up to PartSize bytes through a buffered stream to choose
 * between a single put and a multipart upload whose parts go up one by one and which is aborted on
 * failure. Client timeouts become DravivoRuntimeException, and a 404 or 403 on reads and size
 * lookups becomes FileNotFoundInStorageException.
 */
package com.dravivo.storage.s3.internal

import java.io.{BufferedInputStream, InputStream}
import java.util
import java.util.UUID

import com.amazonaws.http.timers.client.ClientExecutionTimeoutException
import com.amazonaws.services.s3._
import com.amazonaws.services.s3.model._
import com.dravivo.basis.conf.{CertificateProcessor, MxRuntimeConfiguration}
import com.dravivo.http.internal.InternalHttp
import com.dravivo.logging.{ILogManager, ILogNode}
import com.dravivo.storage.s3.internal.AmazonS3StorageService.PartSize
import com.dravivo.storage.{AbstractStorageService, FileNotFoundInStorageException, StorageService}
import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import org.apache.commons.io.input.CloseShieldInputStream
import org.osgi.service.component.annotations.{Activate, Component, Reference}
import org.osgi.service.event.{Event, EventHandler}

import scala.collection.mutable.ListBuffer
import scala.jdk.CollectionConverters.{BufferHasAsJava, SetHasAsScala}
import scala.util.Try

@Component(
  service = Array(classOf[StorageService]),
  property = Array(
    "event.topics:String=com/dravivo/events/configuration/updated",
    "event.topics:String=com/dravivo/events/certificates/initialized"
  )
)
@SuppressWarnings(
  Array(
    "org.wartremover.warts.Null"
  )
)
/**
 * The primary constructor takes the token handler directly. The OSGi path reaches it through the
 * private auxiliary constructor, which builds a TokenServiceTokenHandler.
 */
class AmazonS3StorageService private[internal] (
  override val logger: ILogNode,
  val configuration: S3StorageConfiguration,
  tokenHandler: TokenHandler,
  runtimeConfiguration: MxRuntimeConfiguration
) extends AbstractStorageService
    with EventHandler {

  @SuppressWarnings(
    Array(
      "org.wartremover.warts.Equals",
      "org.wartremover.warts.NonUnitStatements"
    )
  )
  /**
   * Built once per service instance from the same configuration and logger. Every request calls
   * getClient on it instead of holding a client, so the client it hands out can change when
   * configuration or certificate events arrive.
   */
  private[internal] val clientProvider =
    new ClientProvider(configuration, tokenHandler, new S3ClientBuilder(configuration, logger), runtimeConfiguration)

  // Makes the XML parsing of the AWS SDK use the JDK's Xerces SAX parser.
  java.lang.System.setProperty("org.xml.sax.driver", "com.sun.org.apache.xerces.internal.parsers.SAXParser")

  private def this(
    logger: ILogNode,
    conf: S3StorageConfiguration,
    http: InternalHttp,
    runtimeConfiguration: MxRuntimeConfiguration
  ) =
    this(
      logger,
      conf,
      new TokenServiceTokenHandler(http, conf, new DateTimeNow(), new ThreadPoolScheduler(), logger),
      runtimeConfiguration
    )

  /**
   * OSGi activation entry point. It resolves the S3 log node and delegates to the auxiliary
   * constructor, which creates the token handler from the injected InternalHttp.
   */
  @Activate
  def this(
    @Reference logManager: ILogManager,
    @Reference config: S3StorageConfiguration,
    @Reference http: InternalHttp,
    @Reference runtimeConfiguration: MxRuntimeConfiguration
  ) =
    this(logManager.getLogNode(S3LogNodeName), config, http, runtimeConfiguration)

  @SuppressWarnings(
    Array(
      "org.wartremover.warts.NonUnitStatements",
      "org.wartremover.warts.Null"
    )
  )
  /**
   * The match covers exactly the two topics in the component's event.topics property. On a
   * configuration update, only the key set of the "config" map is passed on, and the client
   * provider is notified before the token handler. On certificate initialization, the token
   * handler is notified first.
   */
  override def handleEvent(event: Event): Unit =
    event.getTopic match {
      case "com/dravivo/events/configuration/updated" =>
        val updates = event
          .getProperty("config")
          .asInstanceOf[util.Map[String, AnyRef]]
          .keySet()
          .asScala
          .toSet
        clientProvider.handleConfigurationUpdate(updates)
        tokenHandler.handleConfigurationUpdate()

      case CertificateProcessor.CertificatesInitializedTopic =>
        tokenHandler.onCertificateProcessorReady()
        clientProvider.onCertificateProcessorReady()
    }

  @SuppressWarnings(
    Array(
      "org.wartremover.warts.Equals",
      "org.wartremover.warts.Null"
    )
  )
  override def doRetrieve(key: String): InputStream = wrapException {
    handleNotExistingFiles(key) {
      clientProvider.getClient
        .getObject(
          new GetObjectRequest(
            configuration.bucketName,
            composeKey(key)
          )
        )
        .getObjectContent
    }
  }

  @SuppressWarnings(
    Array(
      "org.wartremover.warts.Equals",
      "org.wartremover.warts.Null"
    )
  )
  /**
   * S3 ranges are inclusive at both ends, so start 100 and length 10 request bytes 100 to 109,
   * which is exactly length bytes.
   */
  override def doRetrieve(key: String, start: Long, length: Long): InputStream = wrapException {
    handleNotExistingFiles(key) {
      clientProvider.getClient
        .getObject(
          new GetObjectRequest(
            configuration.bucketName,
            composeKey(key)
          ).withRange(start, start + length - 1) // AWS end range is inclusive
        )
        .getObjectContent
    }
  }

  @SuppressWarnings(
    Array(
      "org.wartremover.warts.Equals",
      "org.wartremover.warts.NonUnitStatements",
      "org.wartremover.warts.Null"
    )
  )
  override def doStore(key: String, content: InputStream): Unit = wrapException {

    // The buffer is PartSize bytes, so the mark/reset look-ahead in peekAvailableStreamLength can
    // rewind over a full part without losing data.
    val is = new BufferedInputStream(content, PartSize)
    /*
     * Because we don't have a file up-front, we have to read data in memory to know how much we're transferring to
     * S3. If the amount of data is less than the allowed part size for multipart uploads, we'll use a single
     * request. Otherwise, we'll switch to a multipart upload.
     */
    val sizeRead = peekAvailableStreamLength(is)
    // Example: a 3 MB stream peeks 3145728 bytes, which is less than 5242880, so it goes up as one
    // put. A stream of exactly 5 MB peeks 5242880 and goes multipart. An empty stream peeks 0 and
    // becomes a zero-length put.
    if (sizeRead < PartSize) singlePartUpload(composeKey(key), is, sizeRead)
    else multiPartUpload(is, composeKey(key), sizeRead)
  }

  @SuppressWarnings(
    Array(
      "org.wartremover.warts.Equals",
      "org.wartremover.warts.Null"
    )
  )
  override def doGetStoredSize(key: String): Long = wrapException {
    handleNotExistingFiles(key) {
      clientProvider.getClient
        .getObjectMetadata(configuration.bucketName, composeKey(key))
        .getContentLength
    }
  }

  @SuppressWarnings(
    Array(
      "org.wartremover.warts.Equals",
      "org.wartremover.warts.Null",
      "ComparingUnrelatedTypes"
    )
  )
  /**
   * The encryption client reads the plaintext length from the unencrypted-content-length user
   * metadata header, and a missing header yields 0. Any other client falls back to getStoredSize.
   */
  override def doGetContentLength(key: String): Long = wrapException {
    handleNotExistingFiles(key) {
      clientProvider.getClient match {
        case client: AmazonS3EncryptionClient =>
          val userMetadata =
            client.getObjectMetadata(configuration.bucketName, composeKey(key)).getUserMetadata
          val userOrElse = Option(userMetadata.get(Headers.UNENCRYPTED_CONTENT_LENGTH)).getOrElse("0")
          userOrElse.toLong
        case _ => getStoredSize(key)
      }
    }
  }

  @SuppressWarnings(
    Array(
      "org.wartremover.warts.Equals",
      "org.wartremover.warts.Null"
    )
  )
  /**
   * Only keys that parse as a UUID are deleted. Any other key returns silently without contacting
   * S3. Errors here are not mapped to FileNotFoundInStorageException.
   */
  override def doDelete(key: String): Unit = {
    def isValid(key: String): Boolean = Try(UUID.fromString(key)).isSuccess
    if (isValid(key)) {
      wrapException {
        clientProvider.getClient.deleteObject(configuration.bucketName, composeKey(key))
      }
    }
  }

  /**
   * Example: key "abc" with suffix ".bin" becomes the object name "abc.bin".
   */
  private def composeKey(key: String) = {
    key + configuration.resourceNameSuffix
  }

  @SuppressWarnings(
    Array(
      "org.wartremover.warts.Equals",
      "org.wartremover.warts.NonUnitStatements"
    )
  )
  /**
   * Marks, skips ahead until limit bytes (PartSize by default) are passed or skip returns 0 at end
   * of stream, then rewinds. The count is only a look-ahead, so the bytes are read again by the
   * upload. The mark limit is at least the buffer size from doStore, so the skipped bytes stay in
   * the buffer for reset.
   */
  private def peekAvailableStreamLength(is: InputStream, limit: Int = PartSize): Int = {
    is.mark(limit)
    var currentSizeRead = is.skip(limit).toInt
    var totalSizeRead = currentSizeRead
    // A single skip may move fewer bytes than asked, so the loop keeps skipping until limit is
    // reached or a skip returns 0.
    while (totalSizeRead < limit && currentSizeRead > 0) {
      currentSizeRead = is.skip(limit - totalSizeRead).toInt
      totalSizeRead += currentSizeRead
    }
    is.reset()
    totalSizeRead
  }

  @SuppressWarnings(
    Array(
      "org.wartremover.warts.Equals",
      "org.wartremover.warts.Null"
    )
  )
  /**
   * The content length is set from the peeked size so the SDK knows the exact byte count to send.
   * When useSSE is on, S3 encrypts the object with AES-256.
   */
  private def singlePartUpload(key: String, is: InputStream, size: Int): PutObjectResult = {
    val meta = new ObjectMetadata()
    meta.setContentLength(size)
    if (configuration.useSSE) {
      meta.setSSEAlgorithm(ObjectMetadata.AES_256_SERVER_SIDE_ENCRYPTION)
    }
    clientProvider.getClient.putObject(configuration.bucketName, key, is, meta)
  }

  @SuppressWarnings(
    Array(
      "org.wartremover.warts.Equals",
      "org.wartremover.warts.NonUnitStatements",
      "org.wartremover.warts.Null"
    )
  )
  /**
   * sizeRead is the size of the first part. Each later part size comes from a fresh peek after the
   * previous part has consumed its bytes from the shared stream.
   */
  private def multiPartUpload(is: InputStream, key: String, sizeRead: Int): CompleteMultipartUploadResult = {
    val s3Client = clientProvider.getClient
    val meta = new ObjectMetadata()
    if (configuration.useSSE) {
      meta.setSSEAlgorithm(ObjectMetadata.AES_256_SERVER_SIDE_ENCRYPTION)
    }
    val initResponse = s3Client.initiateMultipartUpload(
      new InitiateMultipartUploadRequest(configuration.bucketName, key, meta)
    )

    // Every part reads its size bytes from the same shared stream, so parts must be uploaded one
    // after another, in order. The SDK closes a part's stream after the upload, so each part gets
    // the shared stream behind a close shield.
    def createUploadRequest(initResponseId: String, partCount: Int, size: Int) =
      // A part is flagged last when it is shorter than PartSize, or when peeking size + 1 bytes
      // finds nothing beyond size. Example: a full 5 MB part with exactly 5 MB left peeks 5242880,
      // which is ≤ 5242880, so it is last.
      new UploadPartRequest()
        .withBucketName(configuration.bucketName)
        .withKey(key)
        .withUploadId(initResponseId)
        .withPartNumber(partCount)
        .withPartSize(size)
        .withInputStream(CloseShieldInputStream.wrap(is))
        .withLastPart(size < PartSize || peekAvailableStreamLength(is, size + 1) <= size)

    try {
      // ETags are appended in part-number order. The complete request pairs each part number with
      // its ETag from this list.
      val partETags: ListBuffer[PartETag] = new ListBuffer[PartETag]

      def collectEtags(partCount: Int, bytesRead: Int): Unit = {
        partETags.addOne(
          s3Client
            .uploadPart(createUploadRequest(initResponse.getUploadId, partCount, bytesRead))
            .getPartETag
        )
        // Only a full part can be followed by more data. Example: a 12 MB stream uploads parts of
        // 5, 5 and 2 MB, and then stops because 2 MB is not PartSize. A stream of exactly 10 MB
        // uploads two parts, then peeks 0 and stops without sending an empty part.
        val updatedBytesRead = if (bytesRead == PartSize) peekAvailableStreamLength(is) else 0
        if (updatedBytesRead > 0) collectEtags(partCount + 1, updatedBytesRead)
      }

      collectEtags(1, sizeRead)
      s3Client.completeMultipartUpload(
        new CompleteMultipartUploadRequest(
          configuration.bucketName,
          key,
          initResponse.getUploadId,
          partETags.asJava
        )
      )
    } catch {
      // Any failure after initiation aborts the upload ID so no uploaded parts are left attached
      // to it. The exception is then rethrown, and wrapException in doStore converts it if it is a
      // client timeout.
      case e: Exception =>
        s3Client.abortMultipartUpload(
          new AbortMultipartUploadRequest(configuration.bucketName, key, initResponse.getUploadId())
        )
        throw e
    }
  }

  /**
   * Option guards against a null configuration, in which case the string reads "undefined".
   */
  override def toString: String = {
    "S3 storage, bucket location:  " + Option(configuration).fold("undefined")(_.bucketName)
  }

  // Decorates Amazon/S3 Client exceptions with Dravivo runtime exceptions.
  private def wrapException[T](action: => T) = {
    try {
      action
    } catch {
      // Only client execution timeouts are converted. Every other exception propagates unchanged.
      case e: ClientExecutionTimeoutException =>
        throw new DravivoRuntimeException(s"A timeout occurred while communicating with S3 storage: '${e.getMessage}'", e)
    }
  }

  @SuppressWarnings(
    Array(
      "org.wartremover.warts.Throw"
    )
  )
  private def handleNotExistingFiles[A](key: String)(block: => A): A = {
    try {
      block
    } catch {
      // S3 answers 403 rather than 404 for a missing object when the caller lacks list permission
      // on the bucket, so both status codes are treated as not found. Any other status code
      // propagates as the original AmazonS3Exception.
      case e: AmazonS3Exception if e.getStatusCode == 404 || e.getStatusCode == 403 =>
        throw new FileNotFoundInStorageException(
          s"File not found in Amazon S3 for key '$key'. Status code: ${e.getStatusCode}.")
    }
  }
}

object AmazonS3StorageService {

  @SuppressWarnings(
    Array(
      "org.wartremover.warts.Equals"
    )
  )
  /**
   * 5 MiB is 5242880 bytes and is the smallest size S3 accepts for a non-final multipart part. The
   * same value serves as the buffer size, the peek limit and the threshold between single-part and
   * multipart uploads.
   */
  val PartSize = 5 * 1024 * 1024 // Set part size to 5 MB.

}
