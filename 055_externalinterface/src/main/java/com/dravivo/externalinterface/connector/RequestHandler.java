/*
 * Base class for runtime request handlers. doProcessRequest passes the request to the
 * interface-typed processRequest, which casts request and response to MxRuntimeRequest and
 * MxRuntimeResponse and calls the concrete-typed overload. That overload throws
 * UnsupportedOperationException unless a subclass overrides one of the two. Session lookup, user
 * info and the date helpers forward to the RequestHandlerDelegate held in
 * RequestHandlerDelegate.Holder, which is fetched again on every call. The Holder must be set
 * before any handler is constructed, because the constructor reads the log node from it; if it is
 * unset, Holder.get throws IllegalStateException.
 */
package com.dravivo.externalinterface.connector;

import java.text.ParseException;
import java.util.Date;

import com.dravivo.basis.component.LocalComponent;
import com.dravivo.core.CoreException;
import com.dravivo.externalinterface.connector.internal.RequestHandlerDelegate;
import com.dravivo.logging.ILogNode;
import com.dravivo.m2ee.api.IMxRuntimeRequest;
import com.dravivo.m2ee.api.IMxRuntimeResponse;
import com.dravivo.m2ee.api.MxRuntimeRequest;
import com.dravivo.m2ee.api.MxRuntimeResponse;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.ISession;

/**
 * Base of the request handlers: sessions, dates and the "Connector" log node come from the
 * RequestHandlerDelegate. A handler overrides one of the two processRequest methods.
 */
public abstract class RequestHandler implements IRequestHandler {
    /**
     * It is read once in the constructor, so setting a different delegate later does not change it
     * for existing handlers.
     */
    protected final ILogNode logger;

    public RequestHandler() {
        this.logger = delegate().logger();
    }

    /**
     * The component argument is ignored; this constructor only runs the no-argument one.
     */
    public RequestHandler(LocalComponent component) {
        this();
    }

    private static RequestHandlerDelegate delegate() {
        return RequestHandlerDelegate.Holder.get();
    }

    @Override
    public void doProcessRequest(IMxRuntimeRequest request, IMxRuntimeResponse response, String path) throws Exception {
        processRequest(request, response, path);
    }

    protected void processRequest(IMxRuntimeRequest request, IMxRuntimeResponse response, String path) throws Exception {
        // These casts throw ClassCastException if the request or response is not of the concrete
        // Mx type; overriding this overload avoids them.
        processRequest((MxRuntimeRequest) request, (MxRuntimeResponse) response, path);
    }

    protected void processRequest(MxRuntimeRequest request, MxRuntimeResponse response, String path) throws Exception {
        throw new UnsupportedOperationException(getClass().getName() + " does not process requests");
    }

    public ISession getSessionFromRequest(IMxRuntimeRequest request) throws CoreException {
        return delegate().getSessionFromRequest(request);
    }

    public ISession getSessionFromRequest(IMxRuntimeRequest request, boolean performCSRFCheck) throws CoreException {
        return delegate().getSessionFromRequest(request, performCSRFCheck);
    }

    public boolean isSessionKilledByNewLogin(IMxRuntimeRequest request) {
        return delegate().isSessionKilledByNewLogin(request);
    }

    public String buildUserInfo(IContext context) {
        return delegate().buildUserInfo(context);
    }

    public long getExpiresTimeStamp(Integer addYears) {
        return delegate().getExpiresTimeStamp(addYears);
    }

    public String formatDate(Date date) {
        return delegate().formatDate(date);
    }

    public Date parseDate(String date) throws ParseException {
        return delegate().parseDate(date);
    }
}
