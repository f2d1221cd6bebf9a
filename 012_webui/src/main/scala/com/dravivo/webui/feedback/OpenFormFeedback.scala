package com.dravivo.webui.feedback

import com.dravivo.core.internal.ICore
import com.dravivo.systemwideinterfaces.core.IFeedback.{FormTarget, Type}
import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier

/**
 * This feedback is used to open a page from a microflow.
 *
 * @param formPath Required, dot-separated path to the form which has to be opened; the part before the first
 *                 dot is used as the page path.
 * @param formTarget Required, the target type of the page.
 * @param formParameters Optional, the parameters of the form, so that the context of the page will be set, e.g.
 *                       Map("Address" -> Option(theAddressObject.getId()))
 * @param title Optional, title of the form
 * @param pageUrl Optional, page URL for deep linking
 * @param width Optional, width of the popup
 * @param height Optional, height of the popup
 * @param isResizable Optional, flag to decide if the popup can be resizable
 */
class OpenFormFeedback (core: ICore, formPath: String, formTarget: FormTarget, formParameters: Map[String, Option[IDravivoIdentifier]] = Map.empty,
                        title: Option[String] = None, pageUrl: Option[String] = None, width: Option[Int] = None, height: Option[Int] = None,
                       isResizable: Option[Boolean] = None) extends Feedback {

  feedbackType = Type.OPEN_FORM;

  // Only the text before the first dot is kept, so "MyModule/Home.page" is sent as
  // "MyModule/Home.page.xml".
  params.put(OpenFormFeedback.FORM_PATH, formPath.split('.')(0) + ".page.xml");
  // The file separator becomes a dot, so with "/" the name "MyModule/Home" becomes
  // "MyModule.Home".
  params.put(OpenFormFeedback.FORM_NAME, formPath.split('.')(0).replace(
    core.getConfiguration.getFileSeparator, "."));

  // Only these three targets are mapped; any other value throws a MatchError during construction.
  params.put(OpenFormFeedback.FORM_TARGET, formTarget match {
    case FormTarget.CONTENT => "content"
    case FormTarget.WINDOW => "popup"
    case FormTarget.MODAL => "modal"
  })

  /**
   * A None parameter keeps its key with a null value; present ids are sent as their long value in
   * text.
   */
  var parameters = formParameters map { case(k, v) => k -> v.map(_.toLong.toString).orNull }
  params.put(OpenFormFeedback.FORM_PARAMETERS, parameters);

  // Only present ids are registered for sending back; None entries are skipped.
  formParameters.values foreach (_.map(registerObjectToSendBack(_)))

  if (title.isDefined) {
    params.put(OpenFormFeedback.FORM_TITLE, title.get);
  }
  if (pageUrl.isDefined) {
    // The URL is prefixed with "/p", so "/orders" is sent as "/p/orders".
    params.put(OpenFormFeedback.FORM_URL, "/p" + pageUrl.get);
  }
  if (width.isDefined) {
    params.put(OpenFormFeedback.FORM_WIDTH, width.get);
  }
  if (height.isDefined) {
    params.put(OpenFormFeedback.FORM_HEIGHT, height.get);
  }
  if (isResizable.isDefined) {
    params.put(OpenFormFeedback.FORM_RESIZABLE, isResizable.get);
  }

  /**
   * Equality is identity, so feedbacks with equal parameters stay distinct; a per-class hash stays
   * consistent with that.
   */
  override def hashCode(): Int = getClass.hashCode()
  override def equals(obj: Any): Boolean = this eq obj.asInstanceOf[AnyRef]
}

object OpenFormFeedback {

  val FORM_PATH = "FormPath";

  val FORM_NAME = "FormName";

  val FORM_TARGET = "FormTarget";

  val FORM_TITLE = "FormTitle";

  val FORM_URL = "FormUrl";

  val FORM_RESIZABLE = "FormResizable";

  val FORM_HEIGHT = "FormHeight";

  val FORM_WIDTH = "FormWidth";

  val FORM_PARAMETERS = "FormParameters";

}
