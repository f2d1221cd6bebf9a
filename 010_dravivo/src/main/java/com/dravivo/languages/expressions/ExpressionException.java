/*
 * Defines a runtime exception for expression errors that carries a SourceRef, so that callers can
 * read the line and position where the problem starts through the two getters.
 */
package com.dravivo.languages.expressions;

import com.dravivo.systemwideinterfaces.DravivoRuntimeException;

public class ExpressionException extends DravivoRuntimeException {

    private static final long serialVersionUID = 2248963950905010198L;

    /**
     * Both getters read from this reference, whichever of the three constructors was used.
     */
    private final SourceRef start;

    public ExpressionException(SourceRef start, String message) {
        super(message);
        this.start = start;
    }

    public ExpressionException(SourceRef start, Throwable cause) {
        super(cause);
        this.start = start;
    }

    public ExpressionException(SourceRef start, String message, Throwable cause) {
        super(message, cause);
        this.start = start;
    }

    public int getStartLine() {
        return start.line();
    }

    public int getStartPosition() {
        return start.position();
    }
}
