/*
 * Marker trait that classes some control bar items as buttons, adding no members.
 */
package com.dravivo.webui.model.forms

trait ModelControlBarButton extends ModelControlBarItem
