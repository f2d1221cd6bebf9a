/*
 * Pairs a published OData microflow parameter model with its resolved data type and, where that
 * type names one, the matching published enumeration and data entity, which the companion apply
 * looks up.
 */
package com.dravivo.integration.model.odata

import com.dravivo.core.internal.ICore
import com.dravivo.integration.model.rest.ModelPublishedODataMicroflowParameter
import com.dravivo.integration.util.StringUtil._
import com.dravivo.systemwideinterfaces.core.IDataType

case class PublishedODataMicroflowParameter(model: ModelPublishedODataMicroflowParameter,
                                            dataType: IDataType,
                                            publishedEnumeration: Option[PublishedODataEnumeration],
                                            entity: Option[DataEntity]) {

  // Unqualified parameter name: the part after the last '.'
  val microflowParameter = model.microflowParameter.splitTakeLast(splitter = ".")

}

object PublishedODataMicroflowParameter {
  def apply(model: ModelPublishedODataMicroflowParameter,
            enumerations: IndexedSeq[PublishedODataEnumeration],
            dataEntities: IndexedSeq[DataEntity],
            core: ICore): PublishedODataMicroflowParameter = {

    val dataType = core.createDataType(model.dataType)

    // A null enumeration gives None; otherwise this takes the first published enumeration whose
    // model name equals it, or None if nothing matches.
    val enumeration = Option(dataType.getEnumeration) flatMap { metaEnum =>
      enumerations.find(_.model.enumeration == metaEnum.getName)
    }

    // The object type is compared directly with each entity's internal name, so an unpublished
    // entity leaves entity as None.
    val entity = Option(dataType.getObjectType) flatMap { metaEntity =>
      dataEntities.find(_.internalName == metaEntity)
    }

    new PublishedODataMicroflowParameter(
      model = model,
      dataType = dataType,
      publishedEnumeration = enumeration,
      entity = entity
    )

  }

}
