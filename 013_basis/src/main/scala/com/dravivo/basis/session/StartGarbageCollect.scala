/*
 * Asks for garbage collection of the session with this id.
 */
package com.dravivo.basis.session

import java.util.UUID

case class StartGarbageCollect(sessionId: UUID)
