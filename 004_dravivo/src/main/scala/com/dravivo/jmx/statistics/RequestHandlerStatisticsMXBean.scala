package com.dravivo.jmx.statistics

import java.util.Date

trait RequestHandlerStatisticsMXBean {

  /**
    * Get the total number of requests that have been made at the time of calling
    */
  def getCountOfRequests: Long

  /**
    * Get the date of the most recent request made to this RequestHandler
    */
  def getLastRequestDate: Date

}
