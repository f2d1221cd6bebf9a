/*
 * Runs the core end to end against the example app: XPath retrieval with paths, sorting, paging
 * and aggregates; OQL text queries; deletion by constraint; a rolled-back transaction; and file
 * document content. Each test creates customers with random names and filters by them, so rows
 * left by other tests in the shared database do not change the expected results. Objects are
 * committed through one system context, and the rollback test uses a second context with its own
 * transaction.
 */
package com.dravivo.basis.connectionbus

import java.io.ByteArrayInputStream
import java.util.UUID

import com.dravivo.basis.component.InternalCore
import com.dravivo.m2ee.appcontainer.ExampleApp
import com.dravivo.systemwideinterfaces.core.IDravivoObject
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.jdk.CollectionConverters._

/** Storing and retrieving through the started example app's core, over its HSQLDB database. */
class ConnectionBusTest {
  private val core = ExampleApp.component(classOf[InternalCore])
  private val context = core.createSystemContext()

  private def customer(): (String, IDravivoObject) = {
    // A random name keeps this customer apart from rows made earlier.
    val name = "C" + UUID.randomUUID()
    val c = core.instantiate(context, "Shop.Customer")
    c.setValue(context, "Name", name)
    core.commit(context, c)
    (name, c)
  }

  /**
   * Amount is ten times the number; the customer is linked by its id, and the committed order is
   * returned.
   */
  private def order(customer: IDravivoObject, number: Int, status: String): IDravivoObject = {
    val o = core.instantiate(context, "Shop.Order")
    o.setValue(context, "Number", Int.box(number))
    o.setValue(context, "Status", status)
    o.setValue(context, "Amount", new java.math.BigDecimal(number * 10))
    o.setValue(context, "Shop.Order_Customer", customer.getId)
    core.commit(context, o)
  }

  /**
   * Reads each object's Number in retrieval order.
   */
  private def numbers(objects: java.util.List[IDravivoObject]) = objects.asScala.map(_.getValue[Integer](context, "Number").intValue).toSeq

  @Test
  def retrievesByXPathWithPathEnumerationSortAndPaging(): Unit = {
    val (name, ann) = customer()
    val (_, bob) = customer()
    // Ann has open orders 1, 3, 4, 5 and closed order 2; Bob's open order 6 is filtered out by
    // name.
    Seq(1 -> "Open", 2 -> "Closed", 3 -> "Open", 4 -> "Open", 5 -> "Open").foreach { case (n, s) => order(ann, n, s) }
    order(bob, 6, "Open")
    val xpath = s"//Shop.Order[Shop.Order_Customer/Shop.Customer/Name = '$name'][Status = 'Open']"
    val sort = new java.util.LinkedHashMap[String, String]()
    sort.put("Number", "desc")
    // Amount -1 with offset 0 returns all matches, highest number first.
    assertEquals(Seq(5, 4, 3, 1), numbers(core.retrieveXPathQuery(context, xpath, -1, 0, sort)))
    // Amount 2 with offset 1 skips order 5 and takes the next two.
    assertEquals(Seq(4, 3), numbers(core.retrieveXPathQuery(context, xpath, 2, 1, sort)))
    // 7 mod 4 is 3, so only order 3 remains.
    assertEquals(Seq(3), numbers(core.retrieveXPathQuery(context, xpath + "[Number = 7 mod 4]", -1, 0, sort)))
    // The count of Ann's open orders comes back as a Long.
    assertEquals(4L, core.retrieveXPathQueryAggregate(context, s"count($xpath)"))
    // Ann's only closed order is 2; the row holds the alias N and the customer's name.
    val rows = core.retrieveOQLDataTable(context,
      s"SELECT o.Number AS N, c.Name FROM Shop.Order AS o JOIN Shop.Customer AS c ON o/Shop.Order_Customer = c/ID " +
        s"WHERE c.Name = '$name' AND o.Status = 'Closed' ORDER BY o.Number").getRows.asScala
    assertEquals(Seq(Seq[AnyRef](Int.box(2), name)), rows.map(r => Seq(r.getValue[AnyRef](context, "N"), r.getValue[AnyRef](context, "Name"))).toSeq)
  }

  /** The OQL forms the runtime's own queries use: list parameters, outer joins over `/` paths, correlated subqueries, counts. */
  @Test
  def answersOqlForms(): Unit = {
    val (name, c) = customer()
    val (other, _) = customer()
    Seq(1 -> "Open", 2 -> "Closed", 3 -> "Closed").foreach { case (n, s) => order(c, n, s) }
    def oql(query: String, parameters: (String, AnyRef)*) = {
      val request = core.createOQLTextGetRequest()
      request.setQuery(query)
      val map = request.createParameterMap()
      parameters.foreach {
        case (key, values: java.util.Collection[_]) => map.putCollection(key, values)
        case (key, value) => map.put(key, value)
      }
      request.setParameters(map)
      core.retrieveOQLDataTable(context, request).getRows.asScala.map(r => (0 until r.getSchema.getColumnCount).map(r(_)).toSeq).toSeq
    }
    // A list parameter matches any element; "nobody" matches no customer.
    assertEquals(Seq(Seq(name), Seq(other)).sortBy(_.toString), oql("SELECT Name FROM Shop.Customer WHERE Name = $names ORDER BY Name",
      "names" -> java.util.List.of(name, other, "nobody")))
    // The outer join keeps customers without orders; of the two, only other has none.
    assertEquals(Seq(Seq(other)), oql("SELECT Shop.Customer/Name FROM Shop.Customer LEFT OUTER JOIN Shop.Order ON " +
      "Shop.Order/Shop.Order_Customer = Shop.Customer/ID WHERE Shop.Customer/Name = $names AND Shop.Order/ID IS NULL",
      "names" -> java.util.List.of(name, other)))
    // The subquery takes the highest number among the customer's orders, 3.
    assertEquals(Seq(Seq(Int.box(3))), oql("SELECT o.Number FROM Shop.Order AS o WHERE o.Number = (SELECT MAX(i.Number) FROM Shop.Order AS i " +
      "WHERE i/Shop.Order_Customer = o/Shop.Order_Customer) AND o/Shop.Order_Customer = $c", "c" -> c))
    // Open sorts before Closed descending, then numbers descending: 1, then 3 and 2.
    assertEquals(Seq(1, 3, 2).map(n => Seq(Int.box(n))), oql("SELECT Number FROM Shop.Order WHERE Shop.Order_Customer = $c ORDER BY Status DESC, Number DESC", "c" -> c))
    assertEquals(Seq(Seq(Long.box(2))), oql("SELECT COUNT(*) AS Closed FROM Shop.Order WHERE Status = 'Closed' AND Shop.Order_Customer = $c", "c" -> c))
    val score = core.instantiate(context, "Shop.OrderScore")
    score.setValue(context, "OrderNumber", Int.box(1))
    core.commit(context, score)
    // The join matches this customer's order 1; DISTINCT folds repeats from any other OrderScore
    // rows with number 1.
    assertEquals(Seq(Seq(name)), oql("SELECT DISTINCT Shop.Order_Customer/Shop.Customer/Name FROM Shop.OrderScore AS s " +
      "INNER JOIN Shop.Order AS o ON o.Number = s.OrderNumber WHERE o/Shop.Order_Customer = $c", "c" -> c))
  }

  @Test
  def deletesByConstraintAndRollsBack(): Unit = {
    val (name, c) = customer()
    (1 to 4).foreach(n => order(c, n, if (n % 2 == 0) "Closed" else "Open"))
    val orders = s"//Shop.Order[Shop.Order_Customer/Shop.Customer/Name = '$name']"
    // Only the closed orders 2 and 4 meet both constraints and are deleted.
    assertTrue(core.deleteByXPath(core.getMetaObject("Shop.Order")).withConstraint(s"[Shop.Order_Customer/Shop.Customer/Name = '$name'][Status = 'Closed']").execute(context))
    assertEquals(Seq(1, 3), numbers(core.retrieveXPathQuery(context, orders, -1, 0, java.util.Map.of("Number", "asc"))))

    val byNumber = java.util.Map.of("Number", "asc")
    // A second context keeps the transaction's changes apart from the main context.
    val transaction = core.createSystemContext()
    transaction.startTransaction()
    val added = core.instantiate(transaction, "Shop.Order")
    added.setValue(transaction, "Number", Int.box(9))
    added.setValue(transaction, "Shop.Order_Customer", c.getId)
    core.commit(transaction, added)
    // The order committed inside the transaction is visible to it.
    assertEquals(Seq(1, 3, 9), numbers(core.retrieveXPathQuery(transaction, orders, -1, 0, byNumber)))
    transaction.rollbackTransaction()
    // After rollback, order 9 is gone for the main context.
    assertEquals(Seq(1, 3), numbers(core.retrieveXPathQuery(context, orders, -1, 0, byNumber)))
  }

  @Test
  def storesAndReadsAFileDocument(): Unit = {
    val document = core.instantiate(context, "System.FileDocument")
    core.storeFileDocumentContent(context, document, "note.txt", new ByteArrayInputStream("file contents".getBytes("UTF-8")))
    // Reads the document back by id before checking its name and content.
    val read = core.retrieveId(context, document.getId)
    assertEquals("note.txt", read.getValue[String](context, "Name"))
    assertEquals("file contents", new String(core.getFileDocumentContent(context, read).readAllBytes(), "UTF-8"))
  }
}
