package com.dravivo.util.classloading;

import com.dravivo.modules.microflowengine.MicroflowException;
import com.dravivo.systemwideinterfaces.DravivoRuntimeException;

public class Runner {

    public interface Action<R> {
        R apply() throws Exception;
    }

    /**
     * <p>
     * Runs the provided action with class loader as a thread context class loader. Fully restores the thread context
     * class loader afterwards.
     *
     * A MicroflowException is rethrown as is; other exceptions are wrapped in a DravivoRuntimeException.
     * </p>
     */
    public static <T> T withContextClassLoader(ClassLoader classLoader, Action<T> action) {
        // Saves the current context loader before switching, so that the finally block can always
        // put it back, even when the action throws.
        Thread currentThread = Thread.currentThread();
        ClassLoader originalClassLoader = currentThread.getContextClassLoader();
        try {
            currentThread.setContextClassLoader(classLoader);
            return action.apply();
        } catch (MicroflowException e) {
            throw e;
        } catch (Exception e) {
            throw new DravivoRuntimeException(e);
        } finally {
            currentThread.setContextClassLoader(originalClassLoader);
        }
    }
}
