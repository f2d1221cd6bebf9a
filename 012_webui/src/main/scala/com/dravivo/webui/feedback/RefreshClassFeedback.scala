/*
 * Builds a REFRESH_CLASS feedback whose one param holds a list of object class names. The
 * auxiliary constructors and both setters store their list under that same key.
 */
package com.dravivo.webui.feedback

import com.dravivo.systemwideinterfaces.core.IFeedback.Type

class RefreshClassFeedback(objectClasses:List[String]) extends Feedback {
  feedbackType = Type.REFRESH_CLASS
  params.put(RefreshClassParamNames.OBJECT_NAME_LIST_PARAM, objectClasses)

  def this() =  {
    this(List.empty)
  }

  def this(objectClass:String) = {
    // Option turns a null class name into an empty list rather than a list holding null.
    this(Option(objectClass).toList)
  }
  def setObjectClass(objectClass:String): Unit = {
    params.put(RefreshClassParamNames.OBJECT_NAME_LIST_PARAM, Option(objectClass).toList)
  }

  def setObjectClasses(objectClasses:List[String]): Unit = {
    params.put(RefreshClassParamNames.OBJECT_NAME_LIST_PARAM, objectClasses)
  }
}
