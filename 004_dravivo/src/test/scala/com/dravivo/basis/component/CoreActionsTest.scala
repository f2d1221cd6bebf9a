/*
 * Tests the example app's core end to end on the Shop.Customer and Shop.Order entities, all under
 * one system context: creation, change, commit, retrieval, commit and delete events, delete
 * behaviour, rollback and the Required rule. Small helpers commit a customer with a random name
 * and commit an order linked to a customer through Shop.Order_Customer. Others check whether an
 * object is stored by counting rows with its id, and dig a UserException out of a cause chain.
 * Tests use freshly named objects and filter event queues by tag, so objects made by other tests
 * do not change their results.
 */
package com.dravivo.basis.component

import java.util.UUID
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.function.Consumer

import com.dravivo.core.CoreRuntimeException
import com.dravivo.m2ee.appcontainer.ExampleApp
import com.dravivo.systemwideinterfaces.core.{DataValidationRuntimeException, IDravivoObject, UserException}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.jdk.CollectionConverters._

/** Create, change, commit, retrieve, events, delete behaviour, rollback and data validation through the started app's core. */
class CoreActionsTest {
  private val core = ExampleApp.component(classOf[InternalCore])
  private val context = core.createSystemContext()

  /**
   * The random UUID suffix keeps names unique between runs. The result is the committed object, so
   * it is no longer new.
   */
  private def customer(name: String = "C" + UUID.randomUUID()): IDravivoObject = {
    val c = core.instantiate(context, "Shop.Customer")
    c.setValue(context, "Name", name)
    core.commit(context, c)
  }

  private def order(c: IDravivoObject, number: Int): IDravivoObject = {
    val o = core.instantiate(context, "Shop.Order")
    // change takes every value as a string, so the number and the customer's id, as a long, are
    // passed as text.
    core.change(context, o, Map("Number" -> number.toString, "Shop.Order_Customer" -> c.getId.toLong.toString).asJava)
    core.commit(context, o)
  }

  /**
   * True only when exactly one row of the object's type has its id.
   */
  private def exists(o: IDravivoObject) = core.retrieveXPathQueryAggregate(context, s"count(//${o.getType}[ID = ${o.getId.toLong}])") == 1L

  private def userException(e: Throwable): UserException =
    // Follows getCause until null and returns the first UserException. If there is none, the test
    // fails with the original throwable as the cause.
    Iterator.iterate(e)(_.getCause).takeWhile(_ != null).collectFirst { case u: UserException => u }.getOrElse(throw new AssertionError(e))

  private def names(seen: ConcurrentLinkedQueue[IDravivoObject], of: String) =
    // Keeps only customers whose name starts with the given tag, so objects from other tests do
    // not disturb the comparison.
    seen.asScala.filter(o => o.getType == "Shop.Customer" && o.getValue[String](context, "Name").startsWith(of)).map(_.getValue[String](context, "Name")).toList

  @Test
  def createsChangesCommitsAndRetrievesByIdPathAndAggregate(): Unit = {
    val c = customer()
    assertFalse(c.isNew)
    val o = core.instantiate(context, "Shop.Order")
    assertTrue(o.isNew)
    // A new order already holds the Status default Open before any change.
    assertEquals("Open", o.getValue[String](context, "Status"))
    // Amount 12.50 is compared below after stripTrailingZeros, as 12.5. Placed is set directly to
    // one day after the epoch, 86400000 ms.
    assertTrue(core.change(context, o, Map("Number" -> "7", "Amount" -> "12.50", "Status" -> "Closed", "Shop.Order_Customer" -> c.getId.toLong.toString).asJava))
    o.setValue(context, "Placed", new java.util.Date(86400000L))
    core.commit(context, o)
    order(c, 8)

    val read = core.retrieveId(context, o.getId)
    assertEquals((7, new java.math.BigDecimal("12.5"), "Closed", 86400000L, c.getId),
      (read.getValue[Integer](context, "Number").intValue, read.getValue[java.math.BigDecimal](context, "Amount").stripTrailingZeros, read.getValue[String](context, "Status"),
        read.getValue[java.util.Date](context, "Placed").getTime, read.getValue[AnyRef](context, "Shop.Order_Customer")))
    assertEquals(List(c.getId), core.retrieveByPath(context, read, "Shop.Order_Customer").asScala.map(_.getId))
    // From the customer's side, the same association path yields both orders, with numbers 7 and
    // 8.
    assertEquals(List(7, 8), core.retrieveByPath(context, c, "Shop.Order_Customer").asScala.map(_.getValue[Integer](context, "Number").intValue))
    // compareTo ignores scale, so the sum matches 12.50 whether it comes back as 12.5 or 12.50.
    assertEquals(0, new java.math.BigDecimal("12.50").compareTo(
      core.retrieveXPathQueryAggregateDecimal(context, s"sum(//Shop.Order[Shop.Order_Customer = ${c.getId.toLong}]/Amount)")))
  }

  @Test
  def commitAndDeleteEventsSeeTheObjectsAndAThrowingBeforeCommitStopsTheCommit(): Unit = {
    val tag = "E" + UUID.randomUUID()
    val (beforeCommit, afterCommit, beforeDelete, afterDelete) =
      (new ConcurrentLinkedQueue[IDravivoObject], new ConcurrentLinkedQueue[IDravivoObject], new ConcurrentLinkedQueue[IDravivoObject], new ConcurrentLinkedQueue[IDravivoObject])
    // Each listener adds every object of the list it receives to its queue.
    def into(q: ConcurrentLinkedQueue[IDravivoObject]): Consumer[java.util.List[IDravivoObject]] = q.addAll(_)
    val registry = core.getListenersRegistry
    registry.registerBeforeCommitListener(into(beforeCommit))
    // This second before-commit listener throws only for a customer named with the refused suffix,
    // so only that one commit is stopped.
    registry.registerBeforeCommitListener(_.forEach(o => if (o.getType == "Shop.Customer" && o.getValue[String](context, "Name") == tag + "-refused") throw new IllegalStateException("refused")))
    registry.registerAfterCommitListener(into(afterCommit))
    registry.registerBeforeDeleteListener(into(beforeDelete))
    registry.registerAfterDeleteListener(into(afterDelete))

    val c = customer(tag + "-kept")
    assertEquals((List(tag + "-kept"), List(tag + "-kept")), (names(beforeCommit, tag), names(afterCommit, tag)))
    val refused = core.instantiate(context, "Shop.Customer")
    refused.setValue(context, "Name", tag + "-refused")
    // The thrown listener error surfaces as CoreRuntimeException. Nothing is stored, and the
    // after-commit queue still holds only the kept customer.
    assertThrows(classOf[CoreRuntimeException], () => core.commit(context, refused))
    assertFalse(exists(refused))
    assertEquals(List(tag + "-kept"), names(afterCommit, tag))

    assertTrue(core.delete(context, c))
    assertEquals((List(tag + "-kept"), List(tag + "-kept")), (names(beforeDelete, tag), names(afterDelete, tag)))
    assertFalse(exists(c))
  }

  @Test
  def deleteFollowsTheAssociationsDeleteBehaviourAndRollbackUndoesAnUncommittedChange(): Unit = {
    val c = customer()
    val (first, second) = (order(c, 1), order(c, 2))
    // Deleting an order leaves its customer in place. Deleting the customer also removes its
    // remaining second order.
    assertTrue(core.delete(context, first))
    assertTrue(exists(c))
    assertFalse(exists(first))
    assertTrue(core.delete(context, c))
    assertFalse(exists(c))
    assertFalse(exists(second))

    val kept = customer()
    val name = kept.getValue[String](context, "Name")
    kept.setValue(context, "Name", "changed")
    // Rollback restores the committed name on the in-memory object, and the store never held the
    // changed name.
    core.rollback(context, kept)
    assertEquals(name, kept.getValue[String](context, "Name"))
    assertEquals(name, core.retrieveId(context, kept.getId).getValue[String](context, "Name"))
  }

  @Test
  def theRequiredRuleOfCustomerNameRefusesAnEmptyName(): Unit = {
    val c = core.instantiate(context, "Shop.Customer")
    // A customer without a name fails the Required rule. The feedback names only the Name field,
    // and the object stays new and unstored.
    val commit = assertThrows(classOf[CoreRuntimeException], () => core.commit(context, c))
    assertEquals(List("Name"), userException(commit).getDataValidationFeedback.errorFields.keySet.asScala.toList)
    assertFalse(exists(c))
    assertTrue(c.isNew)
    val valid = core.instantiate(context, "Shop.Customer")
    valid.setValue(context, "Name", "V" + UUID.randomUUID())
    // Committing a valid customer in one list with the invalid one stores neither.
    assertThrows(classOf[CoreRuntimeException], () => core.commit(context, java.util.List.of(valid, c)))
    assertFalse(exists(valid))
    // Setting an empty name directly is refused at once, with DataValidationRuntimeException,
    // rather than at commit.
    assertThrows(classOf[DataValidationRuntimeException], () => c.setValue(context, "Name", ""))

    val named = customer()
    // change with an empty name fails the same rule and leaves the committed name in place.
    val change = assertThrows(classOf[CoreRuntimeException], () => core.change(context, named, Map("Name" -> "").asJava))
    assertEquals(List("Name"), userException(change).getDataValidationFeedback.errorFields.keySet.asScala.toList)
    assertFalse(named.getValue[String](context, "Name").isEmpty)
  }
}
