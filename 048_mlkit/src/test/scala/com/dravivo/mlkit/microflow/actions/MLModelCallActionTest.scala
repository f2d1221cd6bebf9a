package com.dravivo.mlkit.microflow.actions

import java.math.BigDecimal
import java.nio.file.Files
import java.util.concurrent.ThreadLocalRandom

import com.dravivo.basis.component.InternalCore
import com.dravivo.m2ee.appcontainer.ExampleApp
import com.dravivo.systemwideinterfaces.core.IDravivoObject
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

/** The example's ML model call Shop.ACT_ScoreOrder (model order_score.onnx: score = 2 * amount + number) in the started app. */
class MLModelCallActionTest {
  private val core = ExampleApp.component(classOf[InternalCore])
  private val context = core.createSystemContext()
  private val model = ExampleApp.basePath.resolve("model/mlmodels/shop/order_score.onnx")

  private def score(order: IDravivoObject): IDravivoObject =
    core.microflowCall("Shop.ACT_ScoreOrder").withParam("Order", order).execute(context)
  private def stored(number: Int) = core.retrieveXPathQuery(context, s"//Shop.OrderScore[OrderNumber = $number]")

  /** Without the model file the action's error ends in the microflow's error handler (no score); with it the score is stored. */
  @Test
  def storesThePredictionAndHandlesAMissingModelFile(): Unit = {
    val number = ThreadLocalRandom.current().nextInt(100000, 10000000) // exact as a float
    val order = ExampleApp.order(number, "12.5")
    val aside = Files.move(model, model.resolveSibling("aside.onnx"))
    try assertNull(score(order)) finally Files.move(aside, model)
    assertEquals(0, stored(number).size)

    val prediction = score(order)
    assertEquals(0, new BigDecimal(number + 25).compareTo(prediction.getValue[BigDecimal](context, "Score")))
    assertEquals(prediction.getId, stored(number).get(0).getId)
  }
}
