package com.dravivo.storage

import java.io.ByteArrayInputStream
import java.net.{ServerSocket, Socket, URI}
import java.net.http.{HttpClient, HttpRequest, HttpResponse}
import java.util.UUID

import com.dravivo.basis.component.{InternalCore, MxRuntime}
import com.dravivo.logging.{LogLevel, LogSubscriber}
import com.dravivo.m2ee.appcontainer.{ExampleApp, WebClient}
import com.microsoft.azure.storage.CloudStorageAccount
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api._

import scala.collection.mutable
import scala.jdk.CollectionConverters._
import scala.util.Try

/**
 * The example app on the storage service that the system property `dravivo.test.storage` names (`s3` or `azure`), in a
 * test JVM of its own (the pom's surefire executions s3 and azure), against its stand-in on a free port of this
 * machine: moto_server for S3, Azurite for Azure Blob. The last test shuts that app down.
 */
@TestMethodOrder(classOf[MethodOrderer.OrderAnnotation])
class StorageServiceTest {
  import StorageServiceTest._

  /** A file document stored, read and deleted through the core API and read through the runtime port's `file`. */
  @Test @Order(1)
  def storesReadsAndDeletesAFileDocument(): Unit = {
    val core = ExampleApp.component(classOf[InternalCore])
    val context = core.createSystemContext()
    val bytes = ("contents " + UUID.randomUUID()).getBytes("UTF-8")
    val document = core.instantiate(context, "System.FileDocument")
    core.storeFileDocumentContent(context, document, "note.txt", new ByteArrayInputStream(bytes))
    val key = document.getValue[String](context, "__UUID__")
    assertEquals(List(key), standIn.keys)
    assertArrayEquals(bytes, core.getFileDocumentContent(context, core.retrieveId(context, document.getId)).readAllBytes())
    assertArrayEquals(bytes, download(document.getId.toLong))

    core.delete(context, java.util.List.of(document))
    assertEquals(Nil, standIn.keys)
  }

  /** The runtime's whole shutdown, as the admin action `shutdown` runs it before the process exits. */
  @Test @Order(2)
  def shutsDownAfterTheBeforeShutdownMicroflow(): Unit = {
    val logged = mutable.Buffer[String]()
    ExampleApp.component(classOf[MxRuntime]).registerLogSubscriber(new LogSubscriber("shutdown", LogLevel.INFO) {
      override def processMessage(message: com.dravivo.logging.LogMessage): Unit = logged.synchronized(logged += s"${message.node.name()}: ${message.message}")
    })
    ExampleApp.launched.container.shutDown()
    assertEquals("stopped", ExampleApp.admin("runtime_status")._2.getJSONObject("feedback").getString("status"))
    assertTrue(logged.contains("Shop: Shop stopping"), logged.toString)
    assertEquals(Nil, logged.filter(_.contains("failed")))
  }
}

object StorageServiceTest {
  private val storage = sys.props.getOrElse("dravivo.test.storage", "s3")
  private val port = { val socket = new ServerSocket(0); try socket.getLocalPort finally socket.close() }
  private val http = HttpClient.newHttpClient()
  private val Bucket = "files"

  /** The stand-in's process and what it holds. */
  private trait StandIn { val process: Process; def keys: List[String] }

  private lazy val standIn: StandIn = storage match {
    case "s3" => new StandIn {
      val process = new ProcessBuilder("moto_server", "-H", "127.0.0.1", "-p", port.toString).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
      def keys = "<Key>([^<]+)</Key>".r.findAllMatchIn(get(s"http://127.0.0.1:$port/$Bucket")).map(_.group(1)).toList
    }
    case "azure" => new StandIn {
      val process = new ProcessBuilder("azurite-blob", "--blobHost", "127.0.0.1", "--blobPort", port.toString,
        "--inMemoryPersistence", "--disableTelemetry", "--skipApiVersionCheck", "--silent").redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
      // Azurite's own development account, which it documents for every installation.
      def keys = CloudStorageAccount.parse(s"DefaultEndpointsProtocol=http;AccountName=$Account;AccountKey=$AccountKey;" +
        s"BlobEndpoint=$endpoint").createCloudBlobClient().getContainerReference(Bucket).listBlobs().asScala
        .map(_.getUri.getPath.split('/').last).toList
    }
  }
  private val Account = "devstoreaccount1"
  private val AccountKey = "Eby8vdM02xNOcqFlqUwJPLlmEtlCDXJ1OUzFT50uSRZ6IFsuFq2UVErCz4I6tq/K1SZFPTOtr/KBHBeksoGMGw=="
  private def endpoint = s"http://127.0.0.1:$port/$Account"

  private def settings: Map[String, AnyRef] = storage match {
    case "s3" =>
      val s3 = (name: String) => "com.dravivo.storage.s3." + name
      Map(s3("AccessKeyId") -> "test", s3("SecretAccessKey") -> "test", s3("BucketName") -> Bucket,
        s3("EndPoint") -> s"http://127.0.0.1:$port", s3("Region") -> "us-east-1")
    case "azure" =>
      val azure = (name: String) => "com.dravivo.storage.azure." + name
      Map(azure("AccountName") -> Account, azure("AccountKey") -> AccountKey, azure("Container") -> Bucket,
        azure("BlobEndpoint") -> endpoint, azure("UseHttps") -> "false")
  }

  private def get(url: String): String = http.send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofString()).body()

  /** The document's contents from the runtime port's `file` handler, in a web client session of an admin user. */
  private def download(id: Long): Array[Byte] = {
    val user = "s" + UUID.randomUUID().toString.take(8)
    ExampleApp.admin("create_admin_user", new org.json.JSONObject().put("username", user).put("password", WebClient.Password))
    val client = new WebClient
    client.login(user)
    client.download(s"guid=$id").body()
  }

  @BeforeAll def startStandIn(): Unit = {
    standIn
    val deadline = System.nanoTime() + 30_000_000_000L
    while (Try(new Socket("127.0.0.1", port).close()).isFailure) {
      assertTrue(System.nanoTime() < deadline, s"$storage stand-in on port $port")
      Thread.sleep(100)
    }
    if (storage == "s3") http.send(HttpRequest.newBuilder(URI.create(s"http://127.0.0.1:$port/$Bucket")).PUT(HttpRequest.BodyPublishers.noBody()).build(),
      HttpResponse.BodyHandlers.discarding())
    ExampleApp.settings = settings + ("com.dravivo.core.StorageService" -> s"com.dravivo.storage.$storage")
    assertEquals("running", ExampleApp.sequence.last._2.getJSONObject("feedback").getString("status"), ExampleApp.sequence.toString)
  }

  @AfterAll def stopStandIn(): Unit = standIn.process.destroy()
}
