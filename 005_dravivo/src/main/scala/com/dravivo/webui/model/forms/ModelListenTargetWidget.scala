/*
 * Marks entity widgets as listen targets and adds no members of its own.
 */
package com.dravivo.webui.model.forms

trait ModelListenTargetWidget extends ModelEntityWidget
