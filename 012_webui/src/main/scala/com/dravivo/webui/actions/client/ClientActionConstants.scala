/*
 * Collects the key names used in client action JSON messages, so code that reads and writes those
 * messages shares one spelling for each key.
 */
package com.dravivo.webui.actions.client

object ClientActionConstants {
  //Keys used in client action JSON messages
  val XPATH = "xpath"
  val CONSTRAINTS = "constraints"
  val SORT = "sort"
  val USERNAME = "username"
  val PASSWORD = "password"
  val GUID = "guid"
  val RESULT = "result"
  val GUIDS = "guids"
  val MXOBJECT = "mxobject"
  val ACTION_NAME = "actionname"
  val GRID_ID = "gridid"
  val BUTTON_ID = "buttonid"
  val APPLY_TO = "applyto"
  val ASYNC_ID = "asyncid"
  val XASID = "xasid"
  val VALIDATION_GUIDS = "validationGuids"

  val ACTION = "action"
  /**
   * Names the nested object that getParams in ClientAction2 reads from the request JSON.
   */
  val PARAMS = "params"
  val CONTEXT = "context"
}
