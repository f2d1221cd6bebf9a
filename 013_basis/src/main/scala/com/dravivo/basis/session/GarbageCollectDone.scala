/*
 * Sent by a Worker to tell its dispatcher that queued actions may run.
 */
package com.dravivo.basis.session

case object GarbageCollectDone
