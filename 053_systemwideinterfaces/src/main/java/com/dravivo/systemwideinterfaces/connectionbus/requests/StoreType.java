// Public API interface, written from its callers in this tree (the package was missing).
package com.dravivo.systemwideinterfaces.connectionbus.requests;

public enum StoreType { CREATE, UPDATE, DELETE }
