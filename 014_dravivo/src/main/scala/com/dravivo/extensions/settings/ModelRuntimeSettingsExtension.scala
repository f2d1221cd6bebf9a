/*
 * Turns the model's hash algorithm and rounding mode into runtime enum values by matching constant
 * names, and builds a decimal MathContext from that rounding mode.
 */
package com.dravivo.extensions.settings

import java.math.{MathContext, RoundingMode}

import com.dravivo.model.HashAlgorithmType
import com.dravivo.model.settings.{ModelHashAlgorithmType, ModelRoundingMode}

trait ModelRuntimeSettingsExtension {
  def hashAlgorithm: ModelHashAlgorithmType
  def roundingMode: ModelRoundingMode

  def runtimeHashAlgorithm: HashAlgorithmType = HashAlgorithmType.valueOf(hashAlgorithm.name)
  /**
   * RoundingMode.valueOf throws IllegalArgumentException unless the name equals a
   * java.math.RoundingMode constant exactly, such as HALF_UP.
   */
  def decimalRoundingMode(): RoundingMode = RoundingMode.valueOf(roundingMode.name)
  /** Division of decimals: 34 significant digits, rounded as the model says. */
  def decimalMathContext(): MathContext = new MathContext(34, decimalRoundingMode())
  def getDecimalRoundingMode: RoundingMode = decimalRoundingMode()
  def getDecimalMathContext: MathContext = decimalMathContext()
}
