/*
 * Password policy model element holding a minimum length and whether a digit, mixed case or a
 * symbol is required, filled from loaded data by the companion factory.
 */
package com.dravivo.model.security

import java.util.UUID

import com.dravivo.modelstorage.ModelElement
import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelProperty}

case class ModelPasswordPolicySettings(
    id: UUID,
    @ModelProperty(name = "MinimumLength") minimumLength: Int,
    @ModelProperty(name = "RequireDigit") requireDigit: Boolean,
    @ModelProperty(name = "RequireMixedCase") requireMixedCase: Boolean,
    @ModelProperty(name = "RequireSymbol") requireSymbol: Boolean,
    container: LazyContainer)
  extends ModelElement

object ModelPasswordPolicySettings {
  /**
   * Each data key must equal the field's ModelProperty name; the loader fills an absent number
   * with 0 and an absent flag with false.
   */
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelPasswordPolicySettings = ModelPasswordPolicySettings(id,
    data[Int]("MinimumLength"),
    data[Boolean]("RequireDigit"),
    data[Boolean]("RequireMixedCase"),
    data[Boolean]("RequireSymbol"),
    container)
}
