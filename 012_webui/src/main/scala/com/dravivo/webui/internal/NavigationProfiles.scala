/*
 * Adds profile-filtering helpers to ModelNavigationDocument through an implicit conversion, so
 * code that imports NavigationProfiles._ can call the helpers on a document directly.
 */
package com.dravivo.webui.internal

import java.util.List
import scala.jdk.CollectionConverters._

import com.dravivo.webui.model.navigation._

object NavigationProfiles {
  implicit def navigationDocumentToExtended(document: ModelNavigationDocument): ExtendedModelNavigationDocument = ExtendedModelNavigationDocument(document)
}

case class ExtendedModelNavigationDocument(private val navigationDocument: ModelNavigationDocument) {
  
  /**
   * Retrieves just the web profiles.
   */
  def getWebProfiles: List[ModelNavigationProfile] = 
    navigationDocument.profiles.collect{case profile: ModelNavigationProfile => profile}.asJava
  
  def getNativeProfiles: List[ModelNativeNavigationProfile] = 
    navigationDocument.profiles.collect{case profile: ModelNativeNavigationProfile => profile}.asJava
  
  /**
   * The first RESPONSIVE web profile wins; get throws NoSuchElementException when there is none.
   */
  def getResponsiveProfile: ModelNavigationProfile = getWebProfiles.asScala.find(_.kind == ModelProfileKind.RESPONSIVE).get
  
}
