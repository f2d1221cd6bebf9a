/*
 * Builds enumeration value objects, each pointing back to its enumeration, from an ordered map of
 * names to caption-key/image pairs, and exposes them to Java keyed by name in the same order.
 */
package com.dravivo.basis.objectmanagement.meta.metamodel

import com.dravivo.basis.objectmanagement.meta.metamodel.MetaEnumeration.MetaEnumValue
import com.dravivo.systemwideinterfaces.core.meta.{IMetaEnumValue, IMetaEnumeration}

import scala.collection.immutable.SeqMap
import scala.jdk.CollectionConverters.MapHasAsJava

case class MetaEnumeration(enumName: String, enumValues: SeqMap[String, (String, String)]) extends IMetaEnumeration {

  override def getName(): String = enumName

  /**
   * This must stay above getEnumValues, which reads it during construction; the values keep
   * enumValues' insertion order.
   */
  val values: Iterable[IMetaEnumValue] = enumValues map { case (name, (i18nCaptionKey, image)) =>
    MetaEnumValue(name, i18nCaptionKey, image, this)
  }
  override val getEnumValues: java.util.Map[String, IMetaEnumValue] =
    // Converting to SeqMap keeps that order in the Java view.
    values.map(value => value.getIdentifier -> value).to(SeqMap).asJava
}

object MetaEnumeration {

  case class MetaEnumValue(name: String, i18nCaptionKey: String, image: String, enumeration: IMetaEnumeration)
      extends IMetaEnumValue {
    override def getEnumeration(): IMetaEnumeration = enumeration

    override def getIdentifier(): String = name

    override def getI18NCaptionKey(): String = i18nCaptionKey

    override def getImage(): String = image
  }

}
