/*
 * Message asking the supervisor to stop a session's dispatcher and forget it.
 */
package com.dravivo.basis.session

import java.util.UUID

case class DestroyDispatcher(sessionId: UUID)
