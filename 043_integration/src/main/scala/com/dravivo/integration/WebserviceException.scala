package com.dravivo.integration

import com.dravivo.systemwideinterfaces.DravivoRuntimeException

/** A failed web service call or request; faultCode is the SOAP fault code it is reported with ("Client" or "Server"). */
case class WebserviceException(faultCode: String, message: String, cause: Throwable = null)
  extends DravivoRuntimeException(message, cause)
