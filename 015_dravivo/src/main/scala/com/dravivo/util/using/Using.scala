package com.dravivo.util.using

object Using {

  /** Runs `f` on the resource and closes it afterwards, also when `f` throws. */
  def using[A <: AutoCloseable, B](resource: A)(f: A => B): B =
    try f(resource)
    finally if (resource != null) resource.close()
}
