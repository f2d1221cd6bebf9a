/*
 * Formats throwables and action stacks as readable trace text, and searches a throwable's cause
 * chain for a given exception type. Throwable text recurses down getCause, printing each message
 * and its frames, while the action trace reads an ICoreAction stack top first and renders each
 * microflow from its meta info JSON.
 */
package com.dravivo.util;

import com.dravivo.modules.microflowengine.microflow.impl.MicroflowImpl;
import com.dravivo.systemwideinterfaces.core.ICoreAction;
import org.json.JSONObject;

import java.util.Stack;

public final class Exceptions {

	private Exceptions() {
		// prevent creation
	}

	/**
	 * Appends the message (written as "null" when there is none) and one tab-indented "at" line
	 * per frame. It then repeats for each cause under a "Caused by:" header, using "\n"
	 * throughout.
	 */
	public static void buildException(StringBuilder builder, Throwable e) {
		builder.append(e.getMessage()).append("\n");
		buildStackTrace(builder, e);
		if (e.getCause() != null) {
			Throwable t = e.getCause();
			builder.append("\nCaused by:\n");
			buildException(builder, t);
		}
	}

	private static void buildStackTrace(StringBuilder builder, Throwable e) {
		for (StackTraceElement element : e.getStackTrace()) {
			builder.append("\tat ").append(element.toString()).append("\n");
		}
	}
	
	/**
	 * Returns the first throwable in the cause chain that is an instance of exceptionClass,
	 * starting with e itself, or null if none matches.
	 */
	public static <T extends Throwable> T findException(Throwable e, Class<T> exceptionClass){
		if (exceptionClass.isInstance(e)){
			return (T)e;
		}
		if (e.getCause() != null){
			return findException(e.getCause(), exceptionClass);
		}
		return null;
	}

	private static final String LINE_SEPARATOR = System.lineSeparator();

	public static String buildActionStacktrace(Stack<ICoreAction<?>> actionStacktrace) {
		StringBuilder sb = new StringBuilder();

		// Walks from the top of the stack down, so the most recently pushed action is printed
		// first, as in a Java stack trace.
		for (int i = actionStacktrace.size() - 1; i >= 0; i--) {
			sb.append("\tat ").append(getActionDescription(actionStacktrace.get(i))).append(LINE_SEPARATOR);
		}
		return sb.toString();
	}

	private static String getActionDescription(ICoreAction<?> action) {
		String description = "";
		if (action != null) {
			if (action instanceof MicroflowImpl) {
				JSONObject obj = action.getMetaInfo();
				String actionName = obj.getString("name");
				String activityDescription = "";
				if (obj.has("current_activity")) {
					JSONObject currentActivity = obj.getJSONObject("current_activity");
					String activityType = currentActivity.getString("type");
					
					String iterationStr = "";
					if (obj.has(MicroflowImpl.ITERATION()) && obj.has(MicroflowImpl.ITERATIONS()))
						iterationStr = obj.getInt(MicroflowImpl.ITERATION()) + " of "
								+ obj.getInt(MicroflowImpl.ITERATIONS());
					
					
					String caption = (currentActivity.has("caption") ? currentActivity.getString("caption") : "");
					// For example, name F at iteration 2 of 5 with type T and caption C yields F
					// [2 of 5] (T : 'C'). A null action yields an empty description.
					activityDescription = " (" + activityType + " : '" + caption + "')";
					
					String iterationDescription = "";
					if (!iterationStr.isEmpty()) {
						iterationDescription = " [" + iterationStr + "]";
					}
					description = actionName + iterationDescription + activityDescription;
					
				} else {
					description = actionName;
				}
			} else {
				description = action.getMetaInfo().toString();
			}
		}
		return description;
	}
}
