/*
 * Runs the Avro-to-object conversion end to end against a started app. The fields fetch the Shop
 * service's CSDL over HTTP, derive the Order Avro schema from it, and build a lower-cased row
 * schema that the record and decimal helpers fill. The test converts and commits two orders and
 * reads them back by XPath to check the stored values. It then checks two failures: a record
 * without the required Number, and a reference to Customer, which is not consumed.
 */
package com.dravivo.databroker.utils

import java.math.BigDecimal
import java.net.URI
import java.net.http.{HttpClient, HttpRequest, HttpResponse}
import java.nio.ByteBuffer
import java.util.{Date, Locale}
import java.util.concurrent.ThreadLocalRandom

import com.dravivo.basis.component.InternalCore
import com.dravivo.databroker.ConsumerImpl.DECIMAL_SCALE
import com.dravivo.databroker.EntityMappingsHolder
import com.dravivo.m2ee.appcontainer.ExampleApp
import org.apache.avro.Schema
import org.apache.avro.generic.GenericData
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.jdk.CollectionConverters._

/**
 * The data broker's conversions on the started app's Shop.Order: EDMXToAvro makes the Avro schema from the published
 * OData CSDL, the launcher's AvroToDravivoImpl turns records of it into objects. The records carry the values as the
 * feeder delivers them, as rows of the producing app's table: field names lower case, with the row's mxobjectversion
 * (the entity's optimistic lock version), decimals as unscaled bytes of scale 8, dates as epoch microseconds.
 * The CSDL's Scale="variable" is left out: Olingo's MetadataParser reads a scale as a number only.
 */
class DataBrokerConversionsTest {
  private val core = ExampleApp.component(classOf[InternalCore])
  private val avroToDravivo = ExampleApp.component(classOf[AvroToDravivo])
  private val context = core.createSystemContext()

  /**
   * $$ in the interpolated string gives the literal $metadata path segment; the request goes to
   * the port the started app listens on.
   */
  private val metadata = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
    URI.create(s"http://127.0.0.1:${ExampleApp.runtimePort}/odata/shop/v1/$$metadata")).build(), HttpResponse.BodyHandlers.ofString()).body()
    .replace(" Scale=\"variable\"", "")
  private val csdl = EDMXToAvro.convertStringToEDMX(metadata)
  private val orderSchema = EDMXToAvro.convertToAvroSchema(csdl).getField("Order").schema()
  /**
   * Each Order field is copied under its lower-cased name; Locale.ROOT keeps the casing
   * independent of the JVM locale. A long mxobjectversion field is appended. New Field objects are
   * needed because Avro does not let one Field instance belong to two record schemas.
   */
  private val recordSchema = Schema.createRecord("Order", null, null, false,
    orderSchema.getFields.asScala.map(f => new Schema.Field(f.name.toLowerCase(Locale.ROOT), f.schema(), null, null: AnyRef)).appended(
      new Schema.Field("mxobjectversion", Schema.create(Schema.Type.LONG), null, null: AnyRef)).asJava)
  /**
   * The holder carries the CSDL-derived Order schema, not recordSchema, and an empty attribute
   * mapping.
   */
  private val holder = EntityMappingsHolder("Shop.Order", Map.empty, orderSchema)

  /**
   * Every record starts with mxobjectversion 1; the given pairs are put afterwards by field name,
   * so they can override it.
   */
  private def record(values: (String, AnyRef)*) = {
    val record = new GenericData.Record(recordSchema)
    record.put("mxobjectversion", Long.box(1))
    values.foreach { case (name, value) => record.put(name, value) }
    record
  }
  /**
   * Example: "12.34" at scale 8 has unscaled value 1234000000, whose big-endian two's-complement
   * bytes are wrapped. setScale without a rounding mode throws for more than 8 fractional digits.
   */
  private def decimal(value: String) = ByteBuffer.wrap(new BigDecimal(value).setScale(DECIMAL_SCALE).unscaledValue.toByteArray)

  @Test
  def makesTheSchemaAndCommitsRecordsAsOrders(): Unit = {
    assertEquals(Seq("ID", "Number", "Amount", "Placed", "Status", "Customer"), orderSchema.getFields.asScala.map(_.name).toSeq)
    assertEquals(Schema.Type.INT, orderSchema.getField("Number").schema().getType)
    assertEquals(Seq(Schema.Type.NULL, Schema.Type.STRING), orderSchema.getField("Amount").schema().getTypes.asScala.map(_.getType).toSeq)

    // The upper bound is exclusive, so n is at most Int.MaxValue - 2 and n + 2 still fits in an
    // Int. A large random n makes it unlikely that the range query below also matches orders left
    // by earlier runs.
    val n = ThreadLocalRandom.current().nextInt(1000000, Int.MaxValue - 1)
    // Epoch microseconds; at 109 dividing by 1000 gives the milliseconds of the expected Date.
    val placed = 1700000000123456L
    // The second record sets neither placed nor status; at 110 its Status is expected to read back
    // as "Open".
    val records = Seq(record("number" -> Int.box(n), "amount" -> decimal("12.34"), "placed" -> Long.box(placed), "status" -> "Closed"),
      record("number" -> Int.box(n + 1), "amount" -> decimal("0.5")))
    records.foreach { r =>
      val converted = avroToDravivo.avroRecordToDravivo(context, holder, Seq.empty, csdl, r)
      assertTrue(converted.isRight, converted.toString)
      // toOption.get cannot fail here, because the assertion above already requires a Right.
      core.commit(context, converted.toOption.get)
    }

    // Sorting by Number makes the checks independent of the order in which the query returns
    // objects.
    val stored = core.retrieveXPathQuery(context, s"//Shop.Order[Number >= $n][Number <= ${n + 1}]").asScala.sortBy(_.getValue[Integer](context, "Number").intValue)
    assertEquals(Seq(n, n + 1), stored.map(_.getValue[Integer](context, "Number").intValue).toSeq)
    // compareTo is used rather than equals, because BigDecimal.equals also compares scale: 12.34
    // and 12.34000000 are not equal under it.
    assertEquals(0, new BigDecimal("12.34").compareTo(stored.head.getValue[BigDecimal](context, "Amount")))
    assertEquals(new Date(placed / 1000), stored.head.getValue[Date](context, "Placed"))
    assertEquals(Seq("Closed", "Open"), stored.map(_.getValue[String](context, "Status")).toSeq)
    assertEquals(0, new BigDecimal("0.5").compareTo(stored(1).getValue[BigDecimal](context, "Amount")))

    // The record has no number, so the result must be a Left holding exactly this one message.
    val missing = avroToDravivo.avroRecordToDravivo(context, holder, Seq.empty, csdl, record("amount" -> decimal("1")))
    assertEquals(List("Number is a required field, value was null on the consumed record"), missing.left.toOption.get.map(_.getMessage))

    // The nested record takes the schema of Order's Customer field; only ID is set.
    val customer = new GenericData.Record(orderSchema.getField("Customer").schema())
    customer.put("ID", Long.box(1))
    val unconsumed = avroToDravivo.avroRecordToDravivo(context, holder, Seq.empty, csdl, record("number" -> Int.box(n + 2), "customer" -> customer))
    // On a Right, toList.flatten gives an empty list, so the assertion fails and prints the result
    // instead of throwing.
    assertEquals(List("Entity Customer is not being consumed and references from Shop.Order cannot be processed"),
      unconsumed.left.toOption.toList.flatten.map(_.getCause.getMessage), unconsumed.toString)
  }
}
