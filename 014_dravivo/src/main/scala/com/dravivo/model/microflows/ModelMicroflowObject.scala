/*
 * Joins the base model element with the microflow object extension into one trait.
 */
package com.dravivo.model.microflows

import com.dravivo.extensions.microflows._
import com.dravivo.modelstorage._

trait ModelMicroflowObject extends ModelElement with ModelMicroflowObjectExtension
