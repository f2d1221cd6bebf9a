/*
 * Runtime exception for microflow failures. Its message joins the given text, or the cause's
 * message, with the action stack trace of the supplied context.
 */
package com.dravivo.modules.microflowengine;

import com.dravivo.systemwideinterfaces.DravivoRuntimeException;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.util.Exceptions;

public class MicroflowException extends DravivoRuntimeException {
  private static final long serialVersionUID = -1864802581253644968L;
  private static final String LINE_SEPARATOR = System.getProperty("line.separator");

  public MicroflowException(IContext context, String message) {
    super(buildMessage(context, message, null));
  }

  public MicroflowException(IContext context, Throwable cause) {
    super(buildMessage(context, null, cause), cause);
  }

  public MicroflowException(IContext context, String message, Throwable cause) {
    super(buildMessage(context, message, cause), cause);
  }

  /**
   * The message part is the explicit message, else the cause's message, else empty. After it come
   * a line separator, the action stack text when a context is given, another separator and the
   * "Advanced stacktrace:" heading. Example: message "x" with a null context gives "x", two
   * separators, then the heading.
   */
  private static String buildMessage(IContext context, String message, Throwable cause) {
    String messagePart = "";
    if (message != null)
      messagePart = message;
    else if (cause != null && cause.getMessage() != null)
      messagePart = cause.getMessage();

    final StringBuilder builder = new StringBuilder(messagePart);
    builder.append(LINE_SEPARATOR);
    if (context != null)
      builder.append(Exceptions.buildActionStacktrace(context.getActionStack()));
    builder.append(LINE_SEPARATOR).append("Advanced stacktrace:");
    return builder.toString();
  }
}
