/*
 * Joins the shared XPath text get-request interface with this package's GetRequest trait.
 */
package com.dravivo.basis.connectionbus.requests.types

import com.dravivo.systemwideinterfaces.connectionbus.requests.types.IXPathTextGetRequest

trait XPathTextGetRequest extends IXPathTextGetRequest with GetRequest {
}
