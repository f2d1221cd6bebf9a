/*
 * Evaluates one named function call in an expression tree. All parameter expressions are evaluated
 * first, in the order they were added, and then the function name picks a handler. String, search,
 * enum and object handlers are local methods. Date and time work goes to a
 * DateTimeFunctionCallEvaluator built in the constructor, and any other name is passed to
 * FunctionCall.apply. The constructor copies the evaluator, project store and model settings from
 * the component, so those are set only when a component is supplied. parseStringValue is the
 * shared way most handlers turn an argument into text.
 */
package com.dravivo.languages.expressions;

import com.dravivo.basis.action.Context;
import com.dravivo.basis.component.LocalComponent;
import com.dravivo.model.settings.ModelRuntimeSettings;
import com.dravivo.modelstorage.ProjectModelStore;
import com.dravivo.systemwideinterfaces.core.meta.IMetaEnumValue;

import java.math.BigDecimal;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Matcher;

public class FunctionCallExpr extends Expr {
	private final List<Expr> exprParameters;
	private final String functionName;
	/**
	 * Holds the decimal math context and per-call locale and language lookups. Date functions, and
	 * parseStringValue for Date arguments, need it; it is null when no component was given.
	 */
	private DateTimeFunctionCallEvaluator dtfce;
	/**
	 * A single static generator that every instance shares for the random function.
	 */
	private static final SecureRandom secureRandom = new SecureRandom();
	private ModelRuntimeSettings modelRuntimeSettings;
	private ProjectModelStore projectModelStore;

	public FunctionCallExpr(LocalComponent microflowComponent, int beginAt, int endAt, String functionName) {
		super(beginAt, endAt);
		this.exprParameters = new ArrayList<>();
		this.functionName = functionName;

		// Without a component, the evaluator, store and settings all stay null, and only the
		// handlers that do not touch them can run.
		if (microflowComponent != null) {
			projectModelStore = microflowComponent.projectStore();
			// Locale and language are passed as lambdas, so they are looked up from each call's
			// Context at evaluation time rather than fixed when the node is built.
			dtfce =
				new DateTimeFunctionCallEvaluator(
					projectModelStore
						.getProjectSettings()
						.getModelSettings()
						.getDecimalMathContext(),
					(Context context) ->
						context
							.getSession()
							.getComponent()
							.core()
							.getLocale(context),
					(Context context) ->
						microflowComponent.userManager().getLanguage(context));
			modelRuntimeSettings =
				projectModelStore.getProjectSettings().getModelSettings();
		}
	}

	/**
	 * The order of calls sets each parameter's position, which the handlers read by index (get(0),
	 * get(1) and so on).
	 */
	public void addParameter(Expr expr) {
		this.exprParameters.add(expr);
	}

	/**
	 * Returns the live list, so changes a caller makes to it change this node's parameters.
	 */
	public List<Expr> getParameters() {
		return exprParameters;
	}

	public String getFunctionName() {
		return functionName;
	}

	@Override
	public boolean containsMathExpr() {
		// Only the parameters are checked: a call with no parameters reports false, whatever the
		// function does.
		Predicate<Expr> mathExprContainCheck =
			(Expr expr) -> expr.containsMathExpr();
		return exprParameters.stream().anyMatch(mathExprContainCheck);
	}

	@Override
	public Object evaluateExpression(
		Context context, Map<String, Object> evaluationContext)
		throws Exception {
		// Every parameter is evaluated eagerly before dispatch, even for functions such as random
		// that read none of them.
		List<Object> evaluatedParameters =
			evaluateParameters(context, evaluationContext, this.exprParameters);

		Object evaluatedResult = null;
		switch (this.functionName) {
			case "random":
				evaluatedResult = evaluateRandom();
				break;
			case "toString":
				evaluatedResult = parseStringValue(context, evaluatedParameters.get(0));
				break;
			case "toUpperCase":
				evaluatedResult =
					parseStringValue(context, evaluatedParameters.get(0))
						.toUpperCase(Locale.ENGLISH);
				break;
			case "toLowerCase":
				evaluatedResult =
					parseStringValue(context, evaluatedParameters.get(0))
						.toLowerCase(Locale.ENGLISH);
				break;
			case "trim":
				evaluatedResult =
					parseStringValue(context, evaluatedParameters.get(0)).trim();
				break;
			case "length":
				// The length is boxed as a Long, so it comes back with the same type that find and
				// parseInteger return.
				evaluatedResult =
					new Long(
						parseStringValue(context, evaluatedParameters.get(0)).length());
				break;
			case "substring":
				evaluatedResult = evaluateSubstring(context, evaluatedParameters);
				break;
			case "startsWith":
				// Only the subject goes through parseStringValue; the prefix is cast directly, so
				// it must already be a String.
				evaluatedResult =
					parseStringValue(context, evaluatedParameters.get(0))
						.startsWith((String) evaluatedParameters.get(1));
				break;
			case "endsWith":
				evaluatedResult =
					parseStringValue(context, evaluatedParameters.get(0))
						.endsWith((String) evaluatedParameters.get(1));
				break;
			case "find":
				evaluatedResult = evaluateFind(evaluatedParameters);
				break;
			case "findLast":
				evaluatedResult = evaluateFindLast(evaluatedParameters);
				break;
			// String.matches needs the whole string to match the regex: "abc" against "b" gives
			// false, but against ".b." gives true.
			case "isMatch":
				evaluatedResult =
					parseStringValue(context, evaluatedParameters.get(0))
						.matches((String) evaluatedParameters.get(1));
				break;
			case "replaceAll":
				// The evaluatedParameter (i.e. replacement) can contain special characters
				// ($ and \) in the replacement as defined in java.util.regex.Matcher#replaceAll
				// doc. Those characters should be evaluated literally, so the parameter is
				// processed with Matcher.quoteReplacement(replacement)
				evaluatedResult =
					parseStringValue(context, evaluatedParameters.get(0))
						.replaceAll(
							(String) evaluatedParameters.get(1),
							Matcher.quoteReplacement(
								(String) evaluatedParameters.get(2)));
				break;
			case "replaceFirst":
				// The evaluatedParameter (i.e. replacement) can contain special characters
				// ($ and \) in the replacement as defined in java.util.regex.Matcher#replaceFirst
				// doc. Those characters should be evaluated literally, so the parameter is
				// processed with Matcher.quoteReplacement(replacement)
				evaluatedResult =
					parseStringValue(context, evaluatedParameters.get(0))
						.replaceFirst(
							(String) evaluatedParameters.get(1),
							Matcher.quoteReplacement(
								(String) evaluatedParameters.get(2)));
				break;
			case "contains":
				evaluatedResult =
					parseStringValue(context, evaluatedParameters.get(0))
						.contains(
							parseStringValue(context, evaluatedParameters.get(1)));
				break;
			// Encoding uses the form rules of URLEncoder, so a space becomes "+" and "a b&c"
			// becomes "a+b%26c".
			case "urlEncode":
				evaluatedResult =
					URLEncoder.encode(
						parseStringValue(context, evaluatedParameters.get(0)), "UTF-8");
				break;
			case "urlDecode":
				evaluatedResult =
					URLDecoder.decode(
						parseStringValue(context, evaluatedParameters.get(0)), "UTF-8");
				break;
			case "not":
				// The argument is unboxed, so it must be a Boolean.
				evaluatedResult = !(Boolean) evaluatedParameters.get(0);
				break;
			case "parseInteger":
				evaluatedResult = evaluateParseInteger(context, evaluatedParameters);
				break;

			// Date and time functions
			case "dateTime":
				// The boolean flag picks local time (false) or UTC (true); each UTC case below
				// differs from its pair only in that flag.
				evaluatedResult =
					dtfce.evaluateDateTime(evaluatedParameters, false, context);
				break;
			case "dateTimeUTC":
				evaluatedResult =
					dtfce.evaluateDateTime(evaluatedParameters, true, context);
				break;
			case "parseDateTime":
				evaluatedResult =
					dtfce.evaluateParseDateTime(evaluatedParameters, false, context);
				break;
			case "parseDateTimeUTC":
				evaluatedResult =
					dtfce.evaluateParseDateTime(evaluatedParameters, true, context);
				break;
			case "formatDateTime":
				evaluatedResult =
					dtfce.evaluateFormatDateTime(context, evaluatedParameters, false,
						projectModelStore);
				break;
			case "formatDateTimeUTC":
				evaluatedResult =
					dtfce.evaluateFormatDateTime(context, evaluatedParameters, true,
						projectModelStore);
				break;
			case "formatDate":
				evaluatedResult =
					dtfce.evaluateFormatDate(context, (Date) evaluatedParameters.get(0),
						false, projectModelStore);
				break;
			case "formatDateUTC":
				evaluatedResult =
					dtfce.evaluateFormatDate(context, (Date) evaluatedParameters.get(0),
						true, projectModelStore);
				break;
			case "formatTime":
				evaluatedResult =
					dtfce.evaluateFormatTime(context, (Date) evaluatedParameters.get(0),
						false, projectModelStore);
				break;
			case "formatTimeUTC":
				evaluatedResult =
					dtfce.evaluateFormatTime(context, (Date) evaluatedParameters.get(0),
						true, projectModelStore);
				break;
			case "millisecondsBetween":
				evaluatedResult = dtfce.evaluateMilliSecondsBetween(evaluatedParameters);
				break;
			case "secondsBetween":
				evaluatedResult = dtfce.evaluateSecondsBetween(evaluatedParameters);
				break;
			case "minutesBetween":
				evaluatedResult = dtfce.evaluateMinutesBetween(evaluatedParameters);
				break;
			case "hoursBetween":
				evaluatedResult = dtfce.evaluateHoursBetween(evaluatedParameters);
				break;
			case "daysBetween":
				evaluatedResult = dtfce.evaluateDaysBetween(evaluatedParameters);
				break;
			case "weeksBetween":
				evaluatedResult = dtfce.evaluateWeeksBetween(evaluatedParameters);
				break;
			// evaluateAddTime is static and does not use dtfce, so the add functions also work on
			// a node built without a component.
			case "addMilliseconds":
				evaluatedResult =
					DateTimeFunctionCallEvaluator.evaluateAddTime(evaluatedParameters,
						DateTimeFunctionCallEvaluator.TimeUnit.Millisecond, false,
						context);
				break;
			case "addSeconds":
				evaluatedResult =
					DateTimeFunctionCallEvaluator.evaluateAddTime(evaluatedParameters,
						DateTimeFunctionCallEvaluator.TimeUnit.Second, false, context);
				break;
			case "addMinutes":
				evaluatedResult =
					DateTimeFunctionCallEvaluator.evaluateAddTime(evaluatedParameters,
						DateTimeFunctionCallEvaluator.TimeUnit.Minute, false, context);
				break;
			case "addHours":
				evaluatedResult =
					DateTimeFunctionCallEvaluator.evaluateAddTime(evaluatedParameters,
						DateTimeFunctionCallEvaluator.TimeUnit.Hour, false, context);
				break;
			case "addDays":
				evaluatedResult =
					DateTimeFunctionCallEvaluator.evaluateAddTime(evaluatedParameters,
						DateTimeFunctionCallEvaluator.TimeUnit.Day, false, context);
				break;
			case "addDaysUTC":
				evaluatedResult =
					DateTimeFunctionCallEvaluator.evaluateAddTime(evaluatedParameters,
						DateTimeFunctionCallEvaluator.TimeUnit.Day, true, context);
				break;
			case "addWeeks":
				evaluatedResult =
					DateTimeFunctionCallEvaluator.evaluateAddTime(evaluatedParameters,
						DateTimeFunctionCallEvaluator.TimeUnit.Week, false, context);
				break;
			case "addWeeksUTC":
				evaluatedResult =
					DateTimeFunctionCallEvaluator.evaluateAddTime(evaluatedParameters,
						DateTimeFunctionCallEvaluator.TimeUnit.Week, true, context);
				break;
			case "addMonths":
				evaluatedResult =
					DateTimeFunctionCallEvaluator.evaluateAddTime(evaluatedParameters,
						DateTimeFunctionCallEvaluator.TimeUnit.Month, false, context);
				break;
			case "addMonthsUTC":
				evaluatedResult =
					DateTimeFunctionCallEvaluator.evaluateAddTime(evaluatedParameters,
						DateTimeFunctionCallEvaluator.TimeUnit.Month, true, context);
				break;
			case "addYears":
				evaluatedResult =
					DateTimeFunctionCallEvaluator.evaluateAddTime(evaluatedParameters,
						DateTimeFunctionCallEvaluator.TimeUnit.Year, false, context);
				break;
			case "addYearsUTC":
				evaluatedResult =
					DateTimeFunctionCallEvaluator.evaluateAddTime(evaluatedParameters,
						DateTimeFunctionCallEvaluator.TimeUnit.Year, true, context);
				break;
			// The handler returns the result of calling getTime() on the trimmed value, not the
			// value itself.
			case "trimToSeconds":
				evaluatedResult =
					dtfce.evaluateTrimToSeconds((Date) evaluatedParameters.get(0), false,
						context).getTime();
				break;
			case "trimToMinutes":
				evaluatedResult =
					dtfce.evaluateTrimToMinutes((Date) evaluatedParameters.get(0), false,
						context).getTime();
				break;
			case "trimToHours":
				evaluatedResult =
					dtfce.evaluateTrimToHours((Date) evaluatedParameters.get(0), false,
						context).getTime();
				break;
			case "trimToHoursUTC":
				evaluatedResult =
					dtfce.evaluateTrimToHours((Date) evaluatedParameters.get(0), true,
						context).getTime();
				break;
			case "trimToDays":
				evaluatedResult =
					dtfce.evaluateTrimToDays((Date) evaluatedParameters.get(0), false,
						context).getTime();
				break;
			case "trimToDaysUTC":
				evaluatedResult =
					dtfce.evaluateTrimToDays((Date) evaluatedParameters.get(0), true,
						context).getTime();
				break;
			case "trimToMonths":
				evaluatedResult =
					dtfce.evaluateTrimToMonths((Date) evaluatedParameters.get(0), false,
						context).getTime();
				break;
			case "trimToMonthsUTC":
				evaluatedResult =
					dtfce.evaluateTrimToMonths((Date) evaluatedParameters.get(0), true,
						context).getTime();
				break;
			case "trimToYears":
				evaluatedResult =
					dtfce.evaluateTrimToYears((Date) evaluatedParameters.get(0), false,
						context).getTime();
				break;
			case "trimToYearsUTC":
				evaluatedResult =
					dtfce.evaluateTrimToYears((Date) evaluatedParameters.get(0), true,
						context).getTime();
				break;
			case "isNew":
				// translateVariableValueToObj comes from the superclass and supplies the object
				// whose isNew result is returned.
				evaluatedResult = evaluateIsNew(evaluatedParameters.get(0));
				break;
			case "getKey":
				evaluatedResult = evaluateGetKey((IMetaEnumValue) evaluatedParameters.get(0));
				break;
			case "getCaption":
				evaluatedResult = evaluateGetCaption(context, (IMetaEnumValue) evaluatedParameters.get(0));
				break;
			// Names without a case here go to FunctionCall.apply, together with the model
			// settings, which are null when no component was given.
			default:
				evaluatedResult = FunctionCall
					.apply(this.functionName, modelRuntimeSettings, context, evaluatedParameters);
		}
		return evaluatedResult;
	}

	private BigDecimal evaluateRandom() {
		// The BigDecimal(double) constructor keeps the exact binary value of the double, so the
		// result carries many decimal digits. It lies in the range [0, 1) that nextDouble
		// produces.
		return new BigDecimal(secureRandom.nextDouble());
	}

	/*
	 * @return -1 if the parameter is not found in the string
	 */
	private Long evaluateFind(List<Object> evaluatedParameters) {

		// Both arguments are cast directly, with no parseStringValue conversion. For example,
		// find("banana", "an") gives 1, and with a start index of 2 it gives 3.
		final int indexOf;
		final String inputString = (String) evaluatedParameters.get(0);
		final String parameterToFind = (String) evaluatedParameters.get(1);
		// The third argument may be any Number; it is narrowed with intValue.
		if (evaluatedParameters.size() == 3) {
			indexOf =
				inputString.indexOf(parameterToFind,
					((Number) evaluatedParameters.get(2)).intValue());
		} else {
			indexOf = inputString.indexOf(parameterToFind);
		}
		return new Long(indexOf);
	}

	/*
	 * @return -1 if the parameter is not found in the string
	 */
	private Long evaluateFindLast(List<Object> evaluatedParameters) {

		// lastIndexOf searches backwards from the optional index. For example, findLast("banana",
		// "an") gives 3, and with a start of 2 it gives 1.
		final int indexOf;
		final String inputString = (String) evaluatedParameters.get(0);
		final String parameterToFind = (String) evaluatedParameters.get(1);
		if (evaluatedParameters.size() == 3) {
			indexOf =
				inputString.lastIndexOf(parameterToFind,
					((Number) evaluatedParameters.get(2)).intValue());
		} else {
			indexOf = inputString.lastIndexOf(parameterToFind);
		}
		return new Long(indexOf);
	}

	private List<Object> evaluateParameters(
		Context context, Map<String, Object> evaluationContext,
		List<Expr> functionCallParameterList) {
		// Results keep the parameter order, so index i here matches the i-th call to addParameter.
		List<Object> evaluatedParameters = new ArrayList<>();
		for (Expr exprParam : functionCallParameterList) {
			evaluatedParameters.add(exprParam.evaluate(context, evaluationContext));
		}
		return evaluatedParameters;
	}

	private Object evaluateSubstring(
		Context context, List<Object> evaluatedParameters) {
		// The third argument is a length, not an end index: substring("abcdef", 1, 3) gives begin
		// 1 and end 4, so "bcd". Indexes outside the string make String.substring throw.
		String input = parseStringValue(context, evaluatedParameters.get(0));
		int beginIndex = ((Number) evaluatedParameters.get(1)).intValue();
		int endIndex;
		if (evaluatedParameters.size() > 2) {
			endIndex =
				beginIndex + ((Number) evaluatedParameters.get(2)).intValue();
		} else {
			// if length is not given use the end of the string
			endIndex = input.length();
		}

		return input.substring(beginIndex, endIndex);
	}

	private Object evaluateParseInteger(
		Context context, List<Object> evaluatedParameters) {
		// With one argument a parse failure is thrown to the caller. With two, the Long default is
		// used instead. Any other argument count returns null.
		Long resultValue = null;
		String toParse = parseStringValue(context, evaluatedParameters.get(0));
		if (evaluatedParameters.size() == 1) {
			// Long.parseLong accepts only an optional sign and digits: "12" gives 12, while "1.5"
			// or " 12" throws NumberFormatException.
			resultValue = Long.parseLong(toParse);
		} else if (evaluatedParameters.size() == 2) {
			// The default is cast to Long before parsing, so it must be a Long even when the parse
			// succeeds.
			Long defaultValue = (Long) evaluatedParameters.get(1);
			try {
				resultValue = Long.parseLong(toParse);
			} catch (NumberFormatException nfe) {
				// default value is set if an exception occurs
				resultValue = defaultValue;
			}
		}
		return resultValue;
	}

	private Object evaluateIsNew(Object evaluatedParameter) {
		return translateVariableValueToObj(evaluatedParameter).isNew();
	}

	private String evaluateGetKey(IMetaEnumValue evaluatedParameter) {
		// Returns the enum value's identifier, the same text that parseStringValue produces for
		// enums.
		return evaluatedParameter.getIdentifier();
	}

	private String evaluateGetCaption(Context context,
		IMetaEnumValue evaluatedParameter) {
		// The caption is resolved through the session component's core, using the enum's i18n key
		// and the calling Context.
		return context.getSession().getComponent().core().getInternationalizedString(context, evaluatedParameter.getI18NCaptionKey());
	}

	private String parseStringValue(Context context, Object evaluatedParameter) {
		// Null becomes the empty string, so for example length(null) gives 0 and trim(null) gives
		// "".
		if (evaluatedParameter == null) {
			return "";
		}
		if (evaluatedParameter instanceof IMetaEnumValue) {
			return ((IMetaEnumValue) evaluatedParameter).getIdentifier();
		}
		// Dates are first formatted as local, non-UTC date-time text, which needs dtfce;
		// String.valueOf then returns that text unchanged.
		if (evaluatedParameter instanceof Date) {
			evaluatedParameter =
				dtfce.evaluateFormatDateTime(context, (Date) evaluatedParameter, false,
					projectModelStore);
		}

		// Any other value uses its own toString, so the number 5 becomes "5" and true becomes
		// "true".
		return String.valueOf(evaluatedParameter);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		// The hash combines the superclass hash with the parameters and the name, the same fields
		// that equals compares, so equal nodes hash alike.
		int result = super.hashCode();
		result =
			prime * result
				+ ((exprParameters == null) ? 0 : exprParameters.hashCode());
		result =
			prime * result
				+ ((functionName == null) ? 0 : functionName.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		// Superclass state is compared first; only when it matches are the parameter lists
		// compared element by element, then the names.
		if (!super.equals(obj)) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		FunctionCallExpr other = (FunctionCallExpr) obj;
		if (exprParameters == null) {
			if (other.exprParameters != null) {
				return false;
			}
		} else if (!exprParameters.equals(other.exprParameters)) {
			return false;
		}
		if (functionName == null) {
			if (other.functionName != null) {
				return false;
			}
		} else if (!functionName.equals(other.functionName)) {
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		// Parameter texts are joined with no separator, so a call with parameters a and b prints
		// as name(ab).
		StringBuilder str = new StringBuilder(this.functionName);
		str.append("(");
		for (Expr innerExpr : this.exprParameters) {
			str.append(innerExpr);
		}
		str.append(")");
		return str.toString();
	}
}
