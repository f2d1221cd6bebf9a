package com.dravivo.languages

/**
 * As a case class, ranges with equal start and end compare equal.
 */
case class Range(start: Int, end: Int)
