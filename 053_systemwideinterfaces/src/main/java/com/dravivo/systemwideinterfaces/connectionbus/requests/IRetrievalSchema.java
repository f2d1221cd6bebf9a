// Public API interface, written from its callers in this tree (the package was missing).
package com.dravivo.systemwideinterfaces.connectionbus.requests;

import java.util.List;

public interface IRetrievalSchema {
  long getAmount();

  void setAmount(long amount);

  long getOffset();

  void setOffset(long offset);

  void setAssociationDepth(int depth);

  void addMetaPrimitiveName(String name);

  void addSortExpression(String memberName, ISortExpression.SortDirection direction);

  List<? extends ISortExpression> getSortExpressions();
}
