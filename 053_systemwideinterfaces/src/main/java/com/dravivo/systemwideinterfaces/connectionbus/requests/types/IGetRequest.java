// Public API interface, written from its callers in this tree (the package was missing).
package com.dravivo.systemwideinterfaces.connectionbus.requests.types;

import com.dravivo.systemwideinterfaces.connectionbus.requests.IParameterMap;
import com.dravivo.systemwideinterfaces.connectionbus.requests.IRetrievalSchema;

public interface IGetRequest {
  IParameterMap createParameterMap();

  void setParameters(IParameterMap parameters);

  void setQueryTimeout(int timeout);

  void setRetrievalSchema(IRetrievalSchema retrievalSchema);

  void setRetrieveCount(boolean retrieveCount);
}
