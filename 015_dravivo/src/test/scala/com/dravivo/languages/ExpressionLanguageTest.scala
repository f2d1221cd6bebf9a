/*
 * Tests the expression language against a stub lookup and evaluation context: arithmetic,
 * functions, comparisons, variables and enumerations, the positions in error messages, and the AST
 * of an XPath query. The last test instead evaluates attribute paths on objects stored in the
 * started example app.
 */
package com.dravivo.languages

import java.math.{MathContext, RoundingMode}
import java.text.DateFormat
import java.util.Locale

import com.dravivo.basis.objectmanagement.meta.metamodel.MetaEnumeration
import com.dravivo.basis.value._
import com.dravivo.languages.expressions._
import com.dravivo.languages.mxpath.MxPathASTBuilder
import com.dravivo.languages.mxpath.ast.PathExpr
import com.dravivo.modelstorage.MxDateFormat
import com.dravivo.modules.microflowengine.MicroflowException
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoObject}
import com.dravivo.systemwideinterfaces.core.meta.IMetaEnumeration
import com.dravivo.basis.component.InternalCore
import com.dravivo.m2ee.appcontainer.ExampleApp
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.collection.immutable.SeqMap

class ExpressionLanguageTest {

  /**
   * One enumeration, Shop.Status, with the keys Open and Paid; the stub lookup returns it by name
   * and null for any other enumeration name.
   */
  private val status = MetaEnumeration("Shop.Status", SeqMap("Open" -> ("Shop.Status.Open", ""), "Paid" -> ("Shop.Status.Paid", "")))

  // What the runtime's component lookup and evaluation context give, without a running app.
  private val lookup = new ExpressionParser.Lookup {
    val mathContext: MathContext = MathContext.DECIMAL128
    // Every constant evaluates to its own name as a string.
    def getConstant(name: String): DravivoValue = StringValue.of(name)
    def getEnumeration(name: String): IMetaEnumeration = if (name == status.getName()) status else null
  }
  private val evaluationContext = new EvaluationContext {
    // No IContext is given, tokens read as EmptyValue, text is returned untranslated and path
    // retrieval returns no objects.
    def getContext: IContext = null
    def mathContext: MathContext = MathContext.DECIMAL128
    def roundingMode: RoundingMode = RoundingMode.HALF_UP
    def customDateFormat(format: MxDateFormat): Option[DateFormat] = None
    def getToken(name: String): DravivoValue = EmptyValue
    def locale: Locale = Locale.ENGLISH
    def internationalize(value: String): String = value
    def retrieveByPath(mxObject: IDravivoObject, path: String, entity: String): List[IDravivoObject] = Nil
  }

  private def parse(text: String) = LanguageParserUtil.parseMxExpression(lookup, _ => evaluationContext, text)
  private def eval(text: String, variables: Map[String, DravivoValue] = Map.empty): DravivoValue =
    parse(text).evaluate(null: IContext, variables)

  @Test
  def arithmeticFollowsPrecedence(): Unit = {
    assertEquals(LongValue.of(7L), eval("1 + 2 * 3"))
    assertEquals(LongValue.of(9L), eval("(1 + 2) * 3"))
    // Subtraction groups from the left: (10 - 4) - 3 = 3, not 10 - (4 - 3) = 9.
    assertEquals(LongValue.of(3L), eval("10 - 4 - 3"))
    // Unary minus and mod bind tighter than +, so the sum is (-2 * 3) + (10 mod 4) = -6 + 2 = -4.
    assertEquals(LongValue.of(-4L), eval("-2 * 3 + 10 mod 4"))
    // Dividing two integers with : gives the decimal 3.5, not a truncated 3.
    assertEquals("3.5", eval("7 : 2").stringValue)
  }

  @Test
  def functionsConditionsAndComparisons(): Unit = {
    // substring takes a start counted from 0 and a length, so substring('hello', 1, 3) is 'ell',
    // upper-cased to 'ELL'; + then appends the length 3 as text.
    assertEquals(StringValue.of("ELL3"), eval("toUpperCase(substring('hello', 1, 3)) + length('abc')"))
    assertEquals(StringValue.of("2024-02-29 13:05"), eval("formatDateTimeUTC(dateTimeUTC(2024, 2, 29, 13, 5), 'yyyy-MM-dd HH:mm')"))
    assertEquals(StringValue.of("yes"), eval("if 3 > 2 and not(false) then 'yes' else 'no'"))
    assertEquals(BooleanValue(true), eval("2 < 2.5 and 1 = 1.0"))
    val mismatch = assertThrows(classOf[MicroflowException], () => eval("'a' = 1"))
    assertTrue(mismatch.getMessage.contains("line 1, character 1"), mismatch.getMessage)
  }

  @Test
  def variablesAndEnumerations(): Unit = {
    val expression = parse("$Order/Total")
    assertEquals(Set("Order/Total"), expression.referencedVariables)
    // A path through an empty object gives EmptyValue, not an error.
    assertEquals(EmptyValue, expression.evaluate(null: IContext, Map[String, DravivoValue]("Order" -> EmptyValue)))
    assertEquals(LongValue.of(6L), eval("$Amount * 2", Map("Amount" -> LongValue.of(3L))))
    val notAnObject = assertThrows(classOf[MicroflowException], () => eval("1 + $Amount/Total", Map("Amount" -> LongValue.of(3L))))
    // A path from a number fails; character 5 is where $Amount/Total starts in "1 +
    // $Amount/Total".
    assertTrue(notAnObject.getMessage.contains("line 1, character 5"), notAnObject.getMessage)
    assertEquals(EnumerationValue.of(status.getEnumValues.get("Open")), eval("Shop.Status.Open"))
    assertEquals(StringValue.of("Paid"), eval("getKey(Shop.Status.Paid)"))
    assertEquals(BooleanValue(false), eval("Shop.Status.Open = Shop.Status.Paid"))
  }

  @Test
  def syntaxErrorGivesItsPosition(): Unit = {
    val error = assertThrows(classOf[ExpressionException], () => parse("1 +\n  * 2"))
    assertEquals(2, error.startLine)
    assertEquals(2, error.startPosition)
  }

  @Test
  def xpathQueryIsParsedIntoTheAst(): Unit = {
    val text = "//Shop.Order[Shop.Order_Customer/Shop.Customer/Name = 'Ann'][Total > 10 and not(Paid)][Owner = [%CurrentUser%]]"
    val query = MxPathASTBuilder.buildMxPathQueryAST(text)
    assertEquals("Shop.Order", query.pathExpr.identifier)
    // The three predicates come back as three binary expressions, in source order.
    val List(nested: BinaryExpr, both: BinaryExpr, owner: BinaryExpr) = query.pathExpr.expressions
    // The association path nests as a chain of subPaths: Shop.Order_Customer, then Shop.Customer,
    // then Name.
    val customer = nested.lhs.asInstanceOf[PathExpr]
    assertEquals("Shop.Order_Customer", customer.identifier)
    assertEquals(Some("Shop.Customer"), customer.subPath.map(_.identifier))
    assertEquals(Some("Name"), customer.subPath.flatMap(_.subPath).map(_.identifier))
    assertEquals(LiteralExpr(StringValue.of("Ann"))(SourceRef(0, 0)), nested.rhs)
    assertEquals("and", both.operator)
    assertEquals("not", both.rhs.asInstanceOf[FunctionCallExpr].functionName)
    // [%CurrentUser%] stays an unresolved token expression, brackets included.
    assertEquals(XasTokenExpr("[%CurrentUser%]")(SourceRef(0, 0)), owner.rhs)
  }

  /** Variables and attribute paths against stored objects, through the started example app's own lookup. */
  @Test
  def attributePathsOfStoredObjects(): Unit = {
    // Unlike the tests above, this one needs the started example app; objects are created and
    // committed under a system context.
    val core = ExampleApp.component(classOf[InternalCore])
    val context = core.createSystemContext()
    val customer = core.instantiate(context, "Shop.Customer")
    customer.setValue(context, "Name", "Ada")
    core.commit(context, customer)
    val order = core.instantiate(context, "Shop.Order")
    order.setValue(context, "Number", Int.box(21))
    order.setValue(context, "Shop.Order_Customer", customer.getId)
    core.commit(context, order)
    def evaluate(text: String) = core.evaluateExpression(context, java.util.Map.of("order", order), text)
    // Number 21 doubled gives 42, which comes back as a Long.
    assertEquals(42L, evaluate("$order/Number * 2"))
    // Status is never set here, so this holds only through the entity's default value.
    assertEquals(true, evaluate("$order/Status = Shop.OrderStatus.Open"))
    assertEquals("ADA", evaluate("toUpperCase($order/Shop.Order_Customer/Shop.Customer/Name)"))
  }
}
