/*
 * Empty marker trait that sets activities apart among microflow objects; ModelActionActivity
 * extends it.
 */
package com.dravivo.model.microflows

trait ModelActivity extends ModelMicroflowObject {

}
