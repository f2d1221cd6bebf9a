/*
 * Defines a document-generation microflow action read from stored model data, and the factory that
 * fills it in. The companion's three-argument apply looks up each property by its string key in a
 * ModelData and passes the values to the case class constructor in order. The id and the
 * LazyContainer are passed through unchanged. The constructor's ModelProperty annotations carry
 * the same key strings.
 */
package com.dravivo.documentexporter.model.microflows

import com.dravivo.model.microflows.{ModelErrorHandlingType, ModelMicroflowAction}
import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelProperty}

import java.util.UUID

object ModelGenerateDocumentAction {
  /**
   * This overload takes three arguments, so it does not clash with the synthesized case-class
   * apply, which takes seventeen. Margin values are read as strings and are not parsed here.
   */
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelGenerateDocumentAction = {
    // Arguments are positional, so their order must follow the constructor. The four margin
    // strings (left, right, top, bottom) are in a different order from the override flags (top,
    // bottom, left, right). Swapping two of them would still compile, since they share a type.
    ModelGenerateDocumentAction(
      id,
      data[String]("FileVariableName"),
      data[String]("LanguageVariableName"),
      data[ModelTargetDocumentType]("DocumentType"),
      data[ModelLanguageSettingType]("LanguageSetting"),
      data[String]("DocumentTemplate"),
      data[IndexedSeq[ModelDocumentTemplateParameterMapping]]("ParameterMappings"),
      data[Boolean]("OverrideTopMargin"),
      data[Boolean]("OverrideBottomMargin"),
      data[Boolean]("OverrideLeftMargin"),
      data[Boolean]("OverrideRightMargin"),
      data[String]("MarginLeftInInch"),
      data[String]("MarginRightInInch"),
      data[String]("MarginTopInInch"),
      data[String]("MarginBottomInInch"),
      data[ModelErrorHandlingType]("ErrorHandlingType"),
      container
    )
  }
}

/**
 * When adding or renaming a property, keep each annotation name the same as the key read in the
 * companion apply.
 */
case class ModelGenerateDocumentAction(
    id: UUID,
    @ModelProperty(name = "FileVariableName") fileVariableName: String,
    @ModelProperty(name = "LanguageVariableName") languageVariableName: String,
    @ModelProperty(name = "DocumentType") documentType: ModelTargetDocumentType,
    @ModelProperty(name = "LanguageSetting") languageSetting: ModelLanguageSettingType,
    @ModelProperty(name = "DocumentTemplate") documentTemplate: String,
    @ModelProperty(
      name = "ParameterMappings",
      elementType = classOf[ModelDocumentTemplateParameterMapping]
    ) parameterMappings: IndexedSeq[ModelDocumentTemplateParameterMapping],
    @ModelProperty(name = "OverrideTopMargin") overrideTopMargin: Boolean,
    @ModelProperty(name = "OverrideBottomMargin") overrideBottomMargin: Boolean,
    @ModelProperty(name = "OverrideLeftMargin") overrideLeftMargin: Boolean,
    @ModelProperty(name = "OverrideRightMargin") overrideRightMargin: Boolean,
    @ModelProperty(name = "MarginLeftInInch") marginLeftInInch: String,
    @ModelProperty(name = "MarginRightInInch") marginRightInInch: String,
    @ModelProperty(name = "MarginTopInInch") marginTopInInch: String,
    @ModelProperty(name = "MarginBottomInInch") marginBottomInInch: String,
    @ModelProperty(name = "ErrorHandlingType") errorHandlingType: ModelErrorHandlingType,
    container: LazyContainer
) extends ModelMicroflowAction
