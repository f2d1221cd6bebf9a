/*
 * A storage exception type that adds nothing beyond a caller-supplied message.
 */
package com.dravivo.storage

import com.dravivo.systemwideinterfaces.DravivoRuntimeException

class FileNotFoundInStorageException(message: String) extends DravivoRuntimeException(message) {

}
