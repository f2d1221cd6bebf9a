/*
 * Scala-side runtime response type that adds nothing to IMxRuntimeResponse.
 */
package com.dravivo.m2ee.api

trait MxRuntimeResponse extends IMxRuntimeResponse {}
