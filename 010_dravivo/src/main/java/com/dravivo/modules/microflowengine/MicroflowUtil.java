/*
 * Helpers the microflow engine uses to evaluate expression lists, format messages with argument
 * values, and apply an action's error handling after an exception. processException wraps the
 * exception and, in the two custom modes, records it into the scope's latestError and
 * latestSoapFault variables. It then either sets up rollback and rethrow, starts a new
 * transaction, or only logs. Expression lists built here always hold null at index 0, which
 * evaluates to an empty string, so the nth template argument sits at index n.
 */
package com.dravivo.modules.microflowengine;

import com.dravivo.basis.action.Context;
import com.dravivo.basis.component.InternalCore;
import com.dravivo.basis.component.LocalComponent;
import com.dravivo.basis.value.DravivoValue;
import com.dravivo.basis.value.ObjectValue;
import com.dravivo.core.internal.ICore;
import com.dravivo.languages.LanguageParser;
import com.dravivo.languages.expressions.ExpressionException;
import com.dravivo.languages.mxexpressions.MxExpression;
import com.dravivo.logging.ILogNode;
import com.dravivo.model.microflows.ModelErrorHandlingType;
import com.dravivo.model.microflows.ModelTemplateArgument;
import com.dravivo.modules.microflowengine.actions.MicroflowAction;
import com.dravivo.modules.microflowengine.microflow.Error_CustomRollbacked;
import com.dravivo.modules.microflowengine.microflow.Error_Rollbacked;
import com.dravivo.modules.microflowengine.microflow.Microflow;
import com.dravivo.modules.microflowengine.microflow.Scope;
import com.dravivo.systemwideinterfaces.DravivoRuntimeException;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;
import com.dravivo.systemwideinterfaces.core.UserException;
import com.dravivo.util.Exceptions;
import com.sun.xml.messaging.saaj.soap.ver1_1.Fault1_1Impl;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.xml.soap.SOAPFault;
import javax.xml.ws.soap.SOAPFaultException;

import scala.collection.immutable.Map;

public class MicroflowUtil {
  /**
   * Expressions are evaluated in list order, and each result keeps its expression's index.
   */
  public static Object[] translateMicroflowExpressionListToEvaluatedValueArray(Context context, Map<String, DravivoValue> varLookup, List<MxExpression> expressions) {
    Object[] result = new Object[expressions.size()];
    int i = 0;
    for (MxExpression e : expressions) {
      result[i++] = translateMicroflowExpressionToEvaluatedValue(context, varLookup, e);
    }
    return result;
  }
  
  public static Object translateMicroflowExpressionToEvaluatedValue(Context context, Map<String, DravivoValue> varLookup, MxExpression expression) {
  	try {
  		// A null expression yields an empty string rather than null. Expression errors become
  		// unchecked runtime exceptions.
  		return expression == null ? "" : expression.evaluate(context, varLookup).get();
  	}
  	catch (ExpressionException ee) {
  		throw new DravivoRuntimeException(ee);
  	}
  }
  
  public static String formatMessage(String message, Object[] argumentValues) {
    // Every single quote is doubled so MessageFormat prints it literally, and each "{{" becomes a
    // quoted brace so it prints as "{" instead of opening a placeholder. Example: "it's {1}" with
    // "x" at index 1 becomes "it''s {1}" and then prints "it's x".
    return MessageFormat.format(message.replaceAll("'", "''").replaceAll("\\{\\{", "'\\{'"), argumentValues);
  }

  /**
   * Without an action, handling falls to ROLLBACK.
   */
  public static void processException(Exception e, Microflow mf)
  {
    processException(e, mf, null);
  }

  public static void processException(Exception e, Microflow mf, MicroflowAction action)
  {
    ICore core = mf.getCore();
	ILogNode logger = core.getLogger("MicroflowEngine");
    
    MicroflowException exc;
    // An existing MicroflowException is reused so its message is not wrapped a second time.
    if (e instanceof MicroflowException)
      exc = (MicroflowException)e;
    else {
      exc = new MicroflowException(mf.getContext(), e);
    }
    
    ModelErrorHandlingType errorHandling = action == null ? ModelErrorHandlingType.ROLLBACK : action.errorHandlingType();
    
    // Only the two custom modes expose the error through scope variables, and it is the original
    // exception that is stored there, not the wrapper.
    if (errorHandling == ModelErrorHandlingType.CUSTOM || errorHandling == ModelErrorHandlingType.CUSTOMWITHOUTROLLBACK)
      storeExceptionInVariables(core, e, mf.getScope());
    
    if (errorHandling == ModelErrorHandlingType.ROLLBACK)
      processRollbackErrorHandling(exc, mf);
    else if (errorHandling == ModelErrorHandlingType.CUSTOM) {
      mf.setReturnValue(Error_CustomRollbacked.instance());
      logger.debug("Exception occurred, all database changes executed by this microflow were rolled back", exc);
      mf.getContext().startTransaction();      
    }
    else if (errorHandling == ModelErrorHandlingType.CONTINUE || errorHandling == ModelErrorHandlingType.CUSTOMWITHOUTROLLBACK)
    	logger.debug("Exception occurred, continuing microflow", e);
  }
  
  /**
   * Works on a sudo clone of the microflow's context. latestError is always set, and
   * latestSoapFault is set to either the fault object or empty.
   */
  private static void storeExceptionInVariables(ICore core, Exception e, Scope scope) {
	Context context = scope.getMicroflow().getContext().createSudoClone();
    scope.setLatestError(e);
    // A SOAPFaultException anywhere in the cause chain produces a System.SoapFault that is also
    // bound to latestSoapFault. Otherwise latestSoapFault is emptied and a plain System.Error is
    // created.
    SOAPFaultException soapFaultException = Exceptions.findException(e, SOAPFaultException.class);
    IDravivoObject error;
    
    if (soapFaultException != null)
    {
      SOAPFault sf = soapFaultException.getFault();

      error = ((InternalCore)core).instantiateLocal(context, "System.SoapFault", true);
      scope.setVariable("latestSoapFault", new ObjectValue(error));
      error.setValue(context, "Code", sf.getFaultCode());
      error.setValue(context, "Reason", sf.getFaultString());
      error.setValue(context, "Role", sf.getFaultActor());
      error.setValue(context, "Detail", sf.getDetail() != null ? sf.getDetail().getTextContent() : null);
      if (sf instanceof Fault1_1Impl)
    	  // Node is not available in SOAP 1.1
    	  core.getLogger("WebServices").trace("$latestSoapFault/Node is left empty, because it's not available");
      else
    	  error.setValue(context, "Node", sf.getFaultNode());
    }
    else
    {
      scope.setVariable("latestSoapFault", DravivoValue.empty());
      error = ((InternalCore)core).instantiateLocal(context, "System.Error", true);
    }
    
    scope.setVariable("latestError", new ObjectValue(error));
    // ErrorType and Message come from the deepest cause, so a wrapper around a
    // NullPointerException yields java.lang.NullPointerException. The Stacktrace text is built
    // from the top-level exception.
    Throwable ultimateCause = getUltimateCause(e);
    error.setValue(context, "ErrorType", ultimateCause.getClass().getName());
    error.setValue(context, "Message", ultimateCause.getMessage());
    StringBuilder sb = new StringBuilder();
    core.buildException(sb, e);
    error.setValue(context, "Stacktrace", sb.toString());
  }

  /**
   * Follows getCause until it returns null and returns the last throwable reached, which is e
   * itself when it has no cause.
   */
  private static Throwable getUltimateCause(Exception e) {
	Throwable ultimateCause = e;
	while (ultimateCause.getCause() != null)
		ultimateCause = ultimateCause.getCause();
	return ultimateCause;
  }

/**
 * A UserException found in the chain is rethrown as it is, without setting a return value.
 * Otherwise the microflow returns the rollback marker and rethrows the wrapper.
 */
private static void processRollbackErrorHandling(
      MicroflowException exc, Microflow mf){
      UserException rethrowException = Exceptions.findException(exc, UserException.class);
      if (rethrowException != null)
    	  mf.setExceptionToRethrow(rethrowException);
      else {
    	  mf.setReturnValue(Error_Rollbacked.instance());
          mf.setExceptionToRethrow(exc);
      }
  }

  public static List<MxExpression> createMicroflowExpressionsFromTemplate(LocalComponent component, List<ModelTemplateArgument> arguments)
  {
    // Each template argument contributes its expression string, in argument order.
    return createMicroflowExpressionsFromExpressionStrings(component, arguments.stream().map(argument -> argument.getExpression()).collect(Collectors.toList()));
  }

  public static List<MxExpression> createMicroflowExpressionsFromExpressionStrings(LocalComponent component, List<String> expressionStrings) {
    // Index 0 holds a null placeholder, and each string follows at its position plus one. An empty
    // string also becomes null, which later evaluates to "".
    List<MxExpression> expressions = new ArrayList();
    expressions.add(null);
    for (String p : expressionStrings) {
    	expressions.add("".equals(p) ? null : LanguageParser.parseMxExpression(component, p));
    }
    return expressions;
  }
}
