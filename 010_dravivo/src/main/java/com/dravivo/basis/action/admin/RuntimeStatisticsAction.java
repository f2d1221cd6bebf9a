/*
 * Builds a JSON snapshot of runtime statistics for the "runtime_statistics" admin action. The call
 * method fills one section per private helper: session counts and user agents grouped by user from
 * the session manager, request counts per handler from the runtime connector, the number of model
 * entities, the language keys, connection bus query counters, memory figures and a cache section.
 * The component and its session manager are captured once at construction and read again on each
 * call.
 */
package com.dravivo.basis.action.admin;

import com.dravivo.basis.component.LocalComponent;
import com.dravivo.basis.component.MxRuntime;
import com.dravivo.basis.connectionbus.ConnectionBusStatistics;
import com.dravivo.basis.session.SessionManager;
import com.dravivo.basis.session.UserSession;
import com.dravivo.external.connector.MxRuntimeConnector;
import com.dravivo.external.connector.RequestHandlerStatistics;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

public class RuntimeStatisticsAction extends RuntimeAdminAction {
	private final LocalComponent component;
	private final SessionManager sessionManager;

	public RuntimeStatisticsAction(MxRuntime runtime, LocalComponent component) {
		super("runtime_statistics", "Runtime Statistics", runtime);
		this.component = component;
		// The session manager is looked up only here, so every later call reads this same
		// instance.
		this.sessionManager = component.sessionManager();
	}

	@Override
	public JSONObject call(JSONObject params) throws JSONException {
		JSONObject jso = new JSONObject();
		jso.put("sessions", getSessionInformation());
		jso.put("requests", getRequestInformation());
		// Only the size of the model entity collection is reported, not the entities themselves.
		jso.put("entities", component.store().getModelEntities().size());
		jso.put("languages", getLanguageInformation());
		jso.put("connectionbus", getConnectionBusInformation());
		jso.put("memory", getMemoryInformation());
		jso.put("cache", getCacheInformation());
		return jso;
	}

	private JSONObject getSessionInformation() {
		JSONObject o = new JSONObject();
		// Each count has its own try block, so one failing lookup writes the string "NaN" for that
		// field while the others still report numbers.
		try {
			o.put("named_users", component.core().getNamedUserCount());
		} catch (Exception e) {
			o.put("named_users", "NaN");
		}
		try {
			o.put("named_user_sessions", sessionManager.getConcurrentUserCount(false));
		} catch (Exception e) {
			o.put("named_user_sessions", "NaN");
		}
		try {
			o.put("anonymous_sessions", sessionManager.getConcurrentUserCount(true));
		} catch (Exception e) {
			o.put("anonymous_sessions", "NaN");
		}
		JSONObject userSessions = new JSONObject();
		// Groups user agents under the user id written as a decimal string. The first session of a
		// user creates the array and later ones append to it, so two sessions of user 7 give {"7":
		// [agentA, agentB]}, with duplicate agents kept.
		for (UserSession session : sessionManager.getCachedSessions()) {
			String userId = String.valueOf(session.getUserId().toLong());
			if (userSessions.has(userId)) {
				userSessions.getJSONArray(userId).put(session.getUserAgent());
			} else {
				JSONArray arr = new JSONArray();
				arr.put(session.getUserAgent());
				userSessions.put(userId, arr);
			}
		}
		o.put("user_sessions", userSessions);
		return o;
	}

	private JSONArray getRequestInformation() {
		JSONArray req = new JSONArray();
		MxRuntimeConnector conn = runtime.getConnector();
		// Without a connector the section is an empty array rather than an error.
		if (conn == null) {
			return req;
		}
		Map<String, RequestHandlerStatistics> requestStats = conn.getRequestStatistics();
		for (Map.Entry<String, RequestHandlerStatistics> e : requestStats.entrySet()) {
			JSONObject o = new JSONObject();
			o.put("name", e.getKey());
			RequestHandlerStatistics stat = e.getValue();
			o.put("value", stat.countOfRequests());
			// Each handler must have a last request date, since a null here would make the whole
			// call throw.
			o.put("last_request_timestamp", stat.lastRequestDate().getTime());
			req.put(o);
		}
		return req;
	}

	private JSONArray getLanguageInformation() {
		JSONArray lang = new JSONArray();
		// Only the language keys are emitted, in the order the key set iterates.
		for (String l : runtime.getModelProjectStore().getLanguages().keySet()) {
			lang.put(l);
		}
		return lang;
	}

	private JSONObject getConnectionBusInformation() {
		ConnectionBusStatistics s = component.connectionBus().getStatistics();
		JSONObject o = new JSONObject();
		o.put("select", s.getSelectCount());
		o.put("insert", s.getInsertCount());
		o.put("update", s.getUpdateCount());
		o.put("delete", s.getDeleteCount());
		o.put("transaction", s.getTransactionCount());
		return o;
	}

	private JSONObject getMemoryInformation() {
		return MemoryStatistics.get();
	}

	private JSONObject getCacheInformation() {
		JSONObject o = new JSONObject();
		o.put("total_count", 0);
		return o;
	}
}
