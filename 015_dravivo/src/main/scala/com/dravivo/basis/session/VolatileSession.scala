package com.dravivo.basis.session

import com.dravivo.basis.component.LocalComponent
import com.dravivo.shared.util.uuid.RandomUuid

/**
  * A session that exists only within the boundaries of its creation; closing it destroys the session.
  */

class VolatileSession(component: LocalComponent, sessionUser: User)
  extends UserSession(component, RandomUuid.strongUuid(),RandomUuid.strongUuid().toString(), RandomUuid.strongUuid().toString(),false) with AutoCloseable {

  /**
   * Closing destroys the session, so use this with Using or try/finally.
   */
  override def close(): Unit = destroy()

  // The session object is created during construction, with three fresh strong UUIDs.
  createSessionObject(initUser(component, sessionUser))
}
