package com.dravivo.webui.internal

import com.dravivo.core.objectmanagement.member.DravivoBinary
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoObject}
import com.dravivo.webui.WebUIException

trait FileDocumentUtil {

  /**
  * Gets Contents binary from FileDocument
  * @throws WebUIException in case of a remote file document without a binary attribute
  */
  def getContentsAttribute(context: IContext, fileDocument: IDravivoObject): DravivoBinary = {
    // Remote file entities may store content under another name, so the first DravivoBinary member
    // is used; other member types are skipped.
    if (fileDocument.getMetaObject().isRemoteFileEntity) {
      import scala.jdk.CollectionConverters._
      fileDocument.getMembers(context).asScala.values
        .collectFirst { case binary: DravivoBinary => binary }
        .getOrElse(throw new WebUIException(s"'${fileDocument.getType()}.Contents' is not a binary attribute"))
    }
    else
      // Non-remote documents are read by the fixed name "Contents"; the cast fails if that member
      // is not a DravivoBinary.
      fileDocument.getMember(context, "Contents").asInstanceOf[DravivoBinary]
  }
}
