// Public API interface, written from its callers in this tree (the package was missing).
package com.dravivo.systemwideinterfaces.connectionbus.requests;

public interface ISortExpression {
  enum SortDirection {
    ASC, DESC;

    /** "asc" or "desc" in any case; anything else is refused. */
    public static SortDirection parse(String direction) {
      return valueOf(direction.trim().toUpperCase(java.util.Locale.ROOT));
    }
  }

  String getSortAttribute();

  SortDirection getSortDirection();
}
