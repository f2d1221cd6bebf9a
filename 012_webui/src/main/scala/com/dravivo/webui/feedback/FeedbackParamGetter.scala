package com.dravivo.webui.feedback

import java.util

/**
 * Reads back the parameters the refresh feedbacks put: guids as text, lists as Scala lists.
 */
object FeedbackParamGetter {
  def getObjectGuid(params: util.Map[String, Object]): String =
    params.get(RefreshObjectParamNames.OBJECT_GUID_PARAM).toString

  def getObjectGuids(params: util.Map[String, Object]): List[String] =
    params.get(RefreshObjectListParamNames.OBJECT_GUID_LIST_PARAM).asInstanceOf[Seq[String]].toList

  def getObjectClasses(params: util.Map[String, Object]): List[String] =
    params.get(RefreshClassParamNames.OBJECT_NAME_LIST_PARAM).asInstanceOf[Seq[String]].toList
}
