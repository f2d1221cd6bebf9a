package com.dravivo.basis.conf

import java.io.{File, InputStream}
import java.nio.file.{Files, Paths}
import java.security.KeyStore
import java.security.cert.CertificateFactory

import com.dravivo.basis.conf.CertificateProcessor._
import com.dravivo.logging.ILogManager
import com.dravivo.shared.util.StreamUtils
import com.dravivo.shared.util.uuid.RandomUuid
import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import org.osgi.service.component.annotations._
import org.osgi.service.event.{Event, EventAdmin}

import scala.jdk.CollectionConverters._

/** Component that initializes certificates */
@Component(service = Array(classOf[CertificateProcessor]))
class CertificateProcessor @Activate() (
    @Reference logManager: ILogManager,
    @Reference eventAdmin: EventAdmin)
{
  private val logger = logManager.getLogNode("Core")

  /**
   * The event is sent even when no certificates are configured. Any failure is wrapped, and the
   * event is not sent.
   */
  def afterConfigurationUpdated(configuration: Configuration): Unit = {
    try {
      val caCertificates = configuration.getCACertificates.asScala
      val clientCertificates = configuration.getClientCertificates.asScala
      // If no certificates were defined, we won't change either keyStore or trustStore
      if (caCertificates.nonEmpty || clientCertificates.nonEmpty) {
        // Start with the existing (low level) Java keystore since we want to trust certificates in the JRE as well
        val javaKeyStore = loadJavaKeyStore(configuration.getJavaKeyStorePassword)
        // In FIPS mode only certificate entries are copied, into a fresh keystore of the default
        // type. Private key entries from the JRE store are not carried over.
        val mergedKeyStore = if (configuration.isFipsEnabled) {
          createMergedKeystore(javaKeyStore)
        } else javaKeyStore

        val resourcesPath = configuration.getResourcesPath
        val clientPasswords = configuration.getClientCertificatePasswords.asScala
        readCertificates(mergedKeyStore, resourcesPath, caCertificates, clientCertificates, clientPasswords)
      }

      eventAdmin.sendEvent(CertificatesInitializedEvent)
    } catch {
      case e: Exception =>
        throw new DravivoRuntimeException(e)
    }
  }

  private def loadJavaKeyStore(password: String): KeyStore = {
    // This is the JRE's cacerts file, read as JKS with the configured password.
    val keyStoreFile = Paths.get(System.getProperty("java.home"), "lib", "security", "cacerts")
    val keyStore = KeyStore.getInstance("JKS")
    StreamUtils.using(Files.newInputStream(keyStoreFile)) { stream =>
      keyStore.load(stream, password.toCharArray)
    }
    keyStore
  }

  private def createMergedKeystore(javaKeyStore: KeyStore): KeyStore = {
    val mergedKeyStore = KeyStore.getInstance(KeyStore.getDefaultType)
    // load(null, null) initializes an empty keystore. Without it, setCertificateEntry throws
    // KeyStoreException.
    mergedKeyStore.load(null, null)

    for (alias <- javaKeyStore.aliases.asScala) {
      if (javaKeyStore.isCertificateEntry(alias)) {
        val cert = javaKeyStore.getCertificate(alias)
        mergedKeyStore.setCertificateEntry(alias, cert)
      }
    }
    mergedKeyStore
  }

  private def readCertificates(javaKeyStore: KeyStore, resourcesPath: File, caCertificates: Iterable[InputStream], clientCertificates: Iterable[InputStream], clientPasswords: Iterable[String]): Unit = {
    logger.debug(s"Processing certificates, found ${caCertificates.size} authority certificates and ${clientCertificates.size} client certificates.")
    // A new random password on every call protects both the stored file and each client key entry.
    // It is published through the system properties below.
    val password = RandomUuid.strongUuid.toString

    // Add our PKCS12 certificates and CA certificates to the keyStore
    setCACertificates(caCertificates, javaKeyStore)
    setClientCertificates(clientCertificates, clientPasswords, javaKeyStore, password)

    // We persist the contents of our keyStore to a file, so all clients can access its information
    val keyStoreResource = new File(resourcesPath, "keystore")
    // Overwrites any earlier keystore file in resourcesPath.
    StreamUtils.using(Files.newOutputStream(keyStoreResource.toPath)) { stream =>
      javaKeyStore.store(stream, password.toCharArray)
    }

    // Update the system properties so any client that is instantiated after this points to our keyStore
    System.setProperty("javax.net.ssl.keyStore", keyStoreResource.getAbsolutePath)
    System.setProperty("javax.net.ssl.keyStorePassword", password)
    // The same file serves as both key store and trust store.
    System.setProperty("javax.net.ssl.trustStore", keyStoreResource.getAbsolutePath)
    System.setProperty("javax.net.ssl.trustStorePassword", password)
    logger.info(s"Certificates were imported successfully to '$keyStoreResource'.")
  }

  private def setCACertificates(certificateStreams: Iterable[InputStream], keyStore: KeyStore): Unit = {
    val factory = CertificateFactory.getInstance("X.509")
    var count = 0 // counter is used for logging only
    certificateStreams.foreach { stream =>
      // Try to read the certificate as .der or .cer file
      val certificate = factory.generateCertificate(stream)
      // Random aliases keep the new entries from colliding with the JRE aliases or with each
      // other.
      keyStore.setCertificateEntry(RandomUuid.strongUuid.toString, certificate)
      count += 1
    }
    if (count > 0) {
      logger.info(s"Added $count authority certificate(s).")
    }
  }

  /**
   * zip pairs streams and passwords by position. Extra entries in the longer list are silently
   * ignored.
   */
  private def setClientCertificates(certificateStreams: Iterable[InputStream], certificatePasswords: Iterable[String], javaKeyStore: KeyStore, password: String): Unit = {
    var count = 0 // counter is used for logging only
    (certificateStreams zip certificatePasswords).foreach { case (stream, certificatePassword) =>
      // Both PKCS12 files and password are required for the client certificates
      val keyStore = KeyStore.getInstance("PKCS12")
      keyStore.load(stream, certificatePassword.toCharArray)

      keyStore.aliases.asScala.foreach { alias =>
        val key = keyStore.getKey(alias, certificatePassword.toCharArray)
        val chain = keyStore.getCertificateChain(alias)
        // The key is re-protected with the keystore password instead of the PKCS12 password.
        javaKeyStore.setKeyEntry(RandomUuid.strongUuid.toString, key, password.toCharArray, chain)
        count += 1
      }
    }

    if (count > 0) {
      logger.info(s"Added $count client certificate(s).")
    }
  }
}

object CertificateProcessor {
  final val CertificatesInitializedTopicProperty: String = "event.topics:String=com/dravivo/events/certificates/initialized"
  /**
   * Takes the text after the last '=', so the topic itself must contain no '='.
   */
  val CertificatesInitializedTopic: String = CertificatesInitializedTopicProperty.split('=').last
  val CertificatesInitializedEvent = new Event(CertificatesInitializedTopic, Map.empty[String, Any].asJava)
}
