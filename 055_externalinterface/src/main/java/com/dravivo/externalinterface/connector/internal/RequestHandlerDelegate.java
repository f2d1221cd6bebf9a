package com.dravivo.externalinterface.connector.internal;

import java.text.ParseException;
import java.util.Date;

import com.dravivo.core.CoreException;
import com.dravivo.logging.ILogNode;
import com.dravivo.m2ee.api.IMxRuntimeRequest;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.ISession;

/** What RequestHandler asks of the web client: sessions of requests, user info and HTTP dates. */
public interface RequestHandlerDelegate {
    ILogNode logger();

    ISession getSessionFromRequest(IMxRuntimeRequest request) throws CoreException;

    ISession getSessionFromRequest(IMxRuntimeRequest request, boolean performCSRFCheck) throws CoreException;

    String getSessionIdCookieName();

    boolean isSessionKilledByNewLogin(IMxRuntimeRequest request);

    String buildUserInfo(IContext context);

    long getExpiresTimeStamp(Integer addYears);

    String formatDate(Date date);

    Date parseDate(String date) throws ParseException;

    /** The delegate that request handlers use; the program sets it when it creates the delegate component. */
    final class Holder {
        private static volatile RequestHandlerDelegate delegate;

        private Holder() {}

        public static void set(RequestHandlerDelegate d) { delegate = d; }

        public static RequestHandlerDelegate get() {
            if (delegate == null) throw new IllegalStateException("No RequestHandlerDelegate has been set");
            return delegate;
        }
    }
}
