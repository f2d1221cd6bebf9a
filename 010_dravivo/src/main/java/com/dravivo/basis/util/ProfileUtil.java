/*
 * Records profiling events for database and runtime requests by handing the work to a shared
 * cached thread pool, so profiler calls run off the caller's thread. Each event takes the current
 * time when it is submitted and passes that time, with the profiler looked up from the session's
 * core, to a TimedCallable run on the pool. Enter methods return a Future holding the profiler's
 * result, and the matching exit methods wait on that Future in the pool before finishing, so an
 * exit must be given the Future its enter returned. When no profiler is configured or submission
 * fails, null is returned, and exit methods then do nothing.
 */
package com.dravivo.basis.util;

import com.dravivo.basis.action.Context;
import com.dravivo.basis.session.Session;
import com.dravivo.core.internal.ICore;
import com.dravivo.m2ee.api.IMxRuntimeRequest;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IProfiler;
import org.json.JSONObject;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class ProfileUtil {
    /**
     * Static and shared by every profiling call; it creates threads on demand and reuses idle
     * ones.
     */
    private static ExecutorService executor = Executors.newCachedThreadPool();

    public static Future<Object> logEnterDatabase(final IContext context, final String query) {
        return submit(context, new TimedCallable<Object>() {
            @Override
            public Object call(IProfiler profiler, long now) {
                // Without an execution ID the task yields null, and logExitDatabase later passes
                // that null result to finishDatabase.
                String execId = context.getExecutionId();
                String sessionId = String.valueOf(context.getSession().getId());
                if (execId == null || "".equals(execId)) {
                    return null;
                }

                return profiler.enterDatabase(sessionId, execId, query, now);
            }
        });
    }

    public static void logExitDatabase(final IContext context, final Future<Object> profileFuture) {
        submit(context, new TimedCallable<Void>() {
            @Override
            public Void call(IProfiler profiler, long now) throws Exception {
                if (profileFuture != null) {
                    // get blocks this pool thread until the enter task completes; if that task
                    // threw, get throws, and the exception stays inside this task's discarded
                    // Future.
                    profiler.finishDatabase(profileFuture.get(), now);
                }

                return null;
            }
        });
    }

    public static Future<Object> logEnterRuntime(final IMxRuntimeRequest request, final JSONObject jsonRequest, final Session session) {
        return submit(session, new TimedCallable<Object>() {
            @Override
            public Object call(IProfiler profiler, long now) {
                // Both identifiers are read on the pool thread; a missing or empty request token
                // or session cookie gives a null result.
                String serverId = request.getHeader("X-Mx-ReqToken");
                String sessionId = request.getCookie(session.getComponent().configuration().getSessionIdCookieName());
                String user = session.getUserName();

                if (serverId == null || serverId.isEmpty() || sessionId == null || sessionId.isEmpty()) {
                    return null;
                }
                return profiler.enterRuntime(
                    sessionId,
                    serverId,
                    user,
                    session.getUserRolesNames(),
                    jsonRequest,
                    now);
            }
        });
    }

    public static void logExitRuntime(final Session session, final Future<Object> profileFuture) {
        submit(session, new TimedCallable<Void>() {
            @Override
            public Void call(IProfiler profiler, long now) throws Exception {
                if (profileFuture != null) {
                    profiler.finishRuntime(profileFuture.get(), now);
                }

                return null;
            }
        });
    }

    public static void logClientData(final Session session, final JSONObject jsonRequest) {
        submit(session, new TimedCallable<Void>() {
            @Override
            public Void call(IProfiler profiler, long now) {
                if (jsonRequest.has("profiledata")) {
                    profiler.logClientData(jsonRequest.getJSONObject("profiledata"), String.valueOf(session.getId()));
                }

                return null;
            }
        });
    }

    private static <T> Future<T> submit(IContext context, TimedCallable<T> runnable) {
        // The cast sits outside the try below, so a context that isn't a Context throws straight
        // to the caller.
        return submit(((Context) context).getSession(), runnable);
    }

    private static <T> Future<T> submit(Session session, TimedCallable<T> runnable) {
        // Resolved outside the try, so a failure here also reaches the caller; the error logger
        // below depends on this core.
        ICore core = session.getComponent().core();
        try {
            final IProfiler profiler = core.getProfiler();
            // With no profiler, profiling is off: nothing is queued and the caller gets a null
            // Future.
            if (profiler == null) {
                return null;
            }

            // The timestamp is taken on the calling thread, so the event is dated when it
            // happened, not when a pool thread picks it up.
            final long now = System.currentTimeMillis();
            return executor.submit(new Callable<T>() {
                @Override
                public T call() throws Exception {
                    return runnable.call(profiler, now);
                }
            });
        } catch (Exception e) {
            core.getLogger("Core").trace("Error profiling request: ", e);
            return null;
        }
    }

    /**
     * Work that receives the profiler and timestamp resolved at submission time.
     */
    private static interface TimedCallable<T> {
        T call(IProfiler profiler, long now) throws Exception;
    }
}
