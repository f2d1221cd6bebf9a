/*
 * Exposes a navigation profile's name, offline flag and offline entity configs as model element
 * members.
 */
package com.dravivo.webui.model.navigation

import com.dravivo.modelstorage._

import scala.collection.immutable.IndexedSeq

trait ModelNavigationProfileBase extends ModelElement {
	def name: String
	def isOffline: Boolean
	def offlineEntityConfigs: IndexedSeq[ModelOfflineEntityConfig]
}
