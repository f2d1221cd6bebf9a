/*
 * Implements the varargs methods of ICore by forwarding the argument array unchanged to abstract
 * array-taking methods that a subclass provides.
 */
package com.dravivo.basis.component;

import com.dravivo.core.CoreException;
import com.dravivo.core.internal.ICore;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;

import java.util.concurrent.Future;

abstract class InternalCoreVarargs implements ICore {

    @Override
    public boolean delete(IContext context, IDravivoObject... dravivoObjects) {
        // Deleting without a retry count passes zero retries.
        return this.deleteVarargs(context, 0, dravivoObjects);
    }

    @Override
    public boolean delete(IContext context, int retries, IDravivoObject... objects) {
        return this.deleteVarargs(context, retries, objects);
    }

    /**
     * Receives the objects from either delete overload; its return value is passed straight back
     * to the caller.
     */
    protected abstract boolean deleteVarargs(IContext context, int retries, IDravivoObject[] objects);

    /**
     * Forwards the action name and parameter array unchanged; the returned future comes straight
     * from the subclass.
     */
    public <R> Future<R> executeAsync(IContext context, String fullyQualifiedActionName, Object... parameters) throws CoreException {
        return this.executeAsyncVarargs(context, fullyQualifiedActionName, parameters);
    }

    protected abstract <R> Future<R> executeAsyncVarargs(IContext context, String fullyQualifiedActionName, Object[] parameters) throws CoreException;

    /**
     * The two overloads differ only in whether the language comes from a context or is given
     * directly; both forward their arguments unchanged.
     */
    public String getInternationalizedString(IContext context, String key, Object... arguments) {
        return this.getInternationalizedStringVarargs(context, key, arguments);
    }

    public String getInternationalizedString(String language, String key, Object... arguments) {
        return this.getInternationalizedStringVarargs(language, key, arguments);
    }

    protected abstract String getInternationalizedStringVarargs(IContext context, String key, Object[] arguments);

    protected abstract String getInternationalizedStringVarargs(String language, String key, Object[] arguments);

}
