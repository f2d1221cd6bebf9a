/*
 * Helpers for the microflow engine: they evaluate pre-parsed message expressions, format messages
 * with the results, and apply an action's error-handling mode to an exception. The expression-list
 * builders put a null at index 0, the evaluator turns that list into an argument array with "" in
 * that slot, and formatMessage passes the array to MessageFormat so placeholders {1}, {2} and so
 * on line up with the template arguments. processException chooses between rollback, custom
 * handling and continuing, and fills the latestError and latestSoapFault scope variables for the
 * custom modes.
 */
package com.dravivo.modules.microflowengine;

import com.dravivo.basis.action.Context;
import com.dravivo.basis.component.InternalCore;
import com.dravivo.basis.component.LocalComponent;
import com.dravivo.basis.value.DravivoValue;
import com.dravivo.basis.value.ObjectValue;
import com.dravivo.core.internal.ICore;
import com.dravivo.languages.LanguageParserUtil;
import com.dravivo.languages.expressions.ExpressionException;
import com.dravivo.languages.mxexpressions.MxExpressionImpl;
import com.dravivo.logging.ILogNode;
import com.dravivo.microflows.MicroflowAction;
import com.dravivo.model.microflows.ModelErrorHandlingType;
import com.dravivo.model.microflows.ModelTemplateArgument;
import com.dravivo.modules.microflowengine.microflow.Error_CustomRollbacked;
import com.dravivo.modules.microflowengine.microflow.Error_Rollbacked;
import com.dravivo.modules.microflowengine.microflow.Scope;
import com.dravivo.modules.microflowengine.microflow.impl.MicroflowImpl;
import com.dravivo.systemwideinterfaces.DravivoRuntimeException;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;
import com.dravivo.systemwideinterfaces.core.UserException;
import com.dravivo.util.Exceptions;
import com.sun.xml.messaging.saaj.soap.ver1_1.Fault1_1Impl;

import jakarta.xml.soap.SOAPFault;
import jakarta.xml.ws.soap.SOAPFaultException;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import scala.collection.immutable.Map;

public class MicroflowUtil {
		
	/**
	 * Evaluate each expression from the precomputed list of microflow expressions and returns
	 * an array of values which is ready to be passed into MessageFormat.format.
	 */
	public static Object[] translateMicroflowExpressionListToEvaluatedValueArray(IContext context, Map<String, DravivoValue> scope, List<MxExpressionImpl> expressions) {
		// Result positions match expression positions, so the leading null expression yields "" at
		// index 0.
		Object[] results = new Object[expressions.size()];
		
		int i = 0;
		for (MxExpressionImpl expression : expressions) {
			results[i++] = translateMicroflowExpressionToEvaluatedValue(context, scope, expression);
		}
		
		return results;
	}

	/**
	 * Translates an expression to a value. A null expression yields an empty string.
	 */
	public static Object translateMicroflowExpressionToEvaluatedValue(IContext context, Map<String, DravivoValue> scope, MxExpressionImpl expression) {
		Object value;
		
		try {
			value = expression == null ? "" : expression.evaluate(context, scope).get();
		} catch (ExpressionException e) {
			// Evaluation failures are rethrown unchecked, so one bad expression stops the whole
			// argument array.
			throw new DravivoRuntimeException(e);
		}
		
		return value;
	}
	
	/**
	 * Formats the message with the given arguments.
	 * Escapes single quotes and converts double opening curly braces to a literal opening brace.
	 */
	public static String formatMessage(String message, Object[] arguments) {
		// Apostrophes are doubled first so they print literally, and only then does each {{ become
		// '{', whose quotes must stay single. For example "It's {1}" becomes "It''s {1}" and
		// prints It's followed by argument 1, while "{{1}" becomes "'{'1}" and prints {1} with no
		// substitution.
		return MessageFormat.format(message.replaceAll("'", "''").replaceAll("\\{\\{", "'\\{'"), arguments);
	}

	public static void processException(Exception e, MicroflowImpl micro) {
		// With no action the mode falls back to ROLLBACK.
		processException(e, micro, null);
	}
	
	public static void processException(Exception e, MicroflowImpl micro, MicroflowAction action) {
		ICore core = micro.getCore();
		ILogNode logger = core.getLogger("MicroflowEngine");
		
		MicroflowException me = e instanceof MicroflowException ? (MicroflowException) e : new MicroflowException(micro.getContext(), e);
		
	    ModelErrorHandlingType behavior = action != null ? action.errorHandlingType() : ModelErrorHandlingType.ROLLBACK;
	    // Both custom modes publish the error into scope variables before their mode-specific
	    // step.
	    if (behavior == ModelErrorHandlingType.CUSTOM || behavior == ModelErrorHandlingType.CUSTOMWITHOUTROLLBACK)
	      storeExceptionInVariables(core, e, micro); 
	    
	    if (behavior == ModelErrorHandlingType.ROLLBACK) {
	    	processRollbackErrorHandling(me, micro);
	    } else if (behavior == ModelErrorHandlingType.CUSTOM) {
	    	// CUSTOM marks the return value as rolled back, logs, and then starts a transaction on
	    	// the microflow context.
	    	micro.setReturnValue(Error_CustomRollbacked.instance());
	    	logger.debug("Exception occurred, all database changes executed by this microflow were rolled back", me);
	    	micro.getContext().startTransaction();
	    } else if (behavior == ModelErrorHandlingType.CONTINUE || behavior == ModelErrorHandlingType.CUSTOMWITHOUTROLLBACK) {
	    	logger.debug("Exception occurred, continuing microflow", e);
	    }
	}

	@SuppressWarnings("deprecation")
	private static void storeExceptionInVariables(ICore core, Exception e, MicroflowImpl micro) {
	    Scope scope = micro.getScope();
	    Context context = micro.getContext().createSudoClone();

	    scope.setLatestError((Throwable)e);
	    IDravivoObject latestError;
	    
	    SOAPFaultException sfe = (SOAPFaultException)Exceptions.findException(e, SOAPFaultException.class);
	    if (sfe != null) {
	      SOAPFault f = sfe.getFault();
	      latestError = ((InternalCore)core).instantiateLocal(context, "System.SoapFault", true);
	      
	      scope.setVariable("latestSoapFault", ObjectValue.apply(latestError));
	      latestError.setValue(context, "Code", f.getFaultCode());
	      latestError.setValue(context, "Reason", f.getFaultString());
	      latestError.setValue(context, "Role", f.getFaultActor());
	      latestError.setValue(context, "Detail", f.getDetail() == null ? null : f.getDetail().getTextContent());
	      // SOAP 1.1 faults have no node, so Node is left unset for them.
	      if (f instanceof Fault1_1Impl) {
	        core.getLogger("WebServices").trace("$latestSoapFault/Node is left empty, because it's not available");
	      } else {
	        latestError.setValue(context, "Node", f.getFaultNode());
	      } 
	    } else {
	      scope.setVariable("latestSoapFault", DravivoValue.empty());
	      latestError = ((InternalCore)core).instantiateLocal(context, "System.Error", true);
	    } 

	    scope.setVariable("latestError", ObjectValue.apply(latestError));
	    Throwable inner = getUltimateCause(e);
	    latestError.setValue(context, "ErrorType", inner.getClass().getName());
	    latestError.setValue(context, "Message", inner.getMessage());
	    StringBuilder sb = new StringBuilder();
	    core.buildException(sb, e);
	    latestError.setValue(context, "Stacktrace", sb.toString());
	}
	    
	 private static Throwable getUltimateCause(Exception e) {
		 Throwable tw;
		 // Follows getCause until it is null; a wrapper around an IOException around a
		 // SocketException yields the SocketException.
		 for (tw = e; (tw.getCause() != null); ) tw = tw.getCause(); 
		 return tw;
	 }

	 private static void processRollbackErrorHandling(MicroflowException e, MicroflowImpl micro) {
	    // A UserException anywhere in the chain is rethrown as it is, without the rolled-back
	    // return value; any other failure sets Error_Rollbacked and rethrows the wrapped
	    // MicroflowException.
	    UserException ue = (UserException)Exceptions.findException(e, UserException.class);
	    
	    if (ue != null) {
	    	micro.setExceptionToRethrow(ue);
	    } else {
	    	micro.setReturnValue(Error_Rollbacked.instance());
	    	micro.setExceptionToRethrow(e);
	    }
	}
	
	/**
	 * Converts a list of ModelTemplateArguments to a list of null or MxExpressionImpls. 
	 * The list starts with a null item, so the first argument gets index 1.
	 */
	public static List<MxExpressionImpl> createMicroflowExpressionsFromTemplate(final LocalComponent component, final List<ModelTemplateArgument> templateArguments) {
		return createMicroflowExpressionsFromExpressionStrings(component, templateArguments.stream()
				.map((t -> t.expression())).collect(Collectors.toList()));
	}	
	
	public static List<MxExpressionImpl> createMicroflowExpressionsFromExpressionStrings(final LocalComponent component, final List<String> expressionStrings) {
		List<MxExpressionImpl> expressions = new ArrayList<>();
		// Index 0 is padding so that template argument n sits at index n.
		expressions.add(null);
		
		for (String expressionString : expressionStrings) {
			expressions.add(
				("".equals(expressionString)) ? null : LanguageParserUtil.parseMxExpression(component, expressionString));
		}
		
		return expressions;
	}
}
