// Public API interface, written from its callers in this tree (the package was missing).
package com.dravivo.systemwideinterfaces.microflows;

public interface IMicroflowExpression<T> {
}
