package com.dravivo.basis.connectionbus.handler

/**
 * Maps the keys of objects from a remote source to local object ids; the connection bus holds it.
 */
trait RemoteKeyMapping
