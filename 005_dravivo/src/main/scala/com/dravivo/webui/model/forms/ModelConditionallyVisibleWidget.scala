/*
 * Marker trait that tags a widget type without adding members.
 */
package com.dravivo.webui.model.forms

trait ModelConditionallyVisibleWidget extends ModelWidget
