/*
 * Joins the shared OQL text get-request interface with this package's GetRequest trait.
 */
package com.dravivo.basis.connectionbus.requests.types

import com.dravivo.systemwideinterfaces.connectionbus.requests.types.IOQLTextGetRequest

trait OQLTextGetRequest extends IOQLTextGetRequest with GetRequest {
}
