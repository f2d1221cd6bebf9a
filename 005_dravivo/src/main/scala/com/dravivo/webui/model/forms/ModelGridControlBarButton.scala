/*
 * Marker trait grouping control bar buttons used by grids.
 */
package com.dravivo
package webui.model.forms

trait ModelGridControlBarButton
  extends ModelControlBarButton
