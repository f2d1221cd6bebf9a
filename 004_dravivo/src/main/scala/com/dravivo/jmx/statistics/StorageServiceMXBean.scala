package com.dravivo.jmx.statistics

import com.dravivo.storage.stats.StorageServiceStats

/**
  *
  * MBean interface for the OpenStreamInfo class.
  */
sealed trait OpenStreamInfoMBean {
  def getKey: String
  def getAge: Long
}

/**
  *
  * Information about an open stream.
  */
class OpenStreamInfo(key: String, age: Long) extends OpenStreamInfoMBean {
  override def getKey: String = key
  override def getAge: Long = age

  override def toString() = s"OpenStream('$getKey', $getAge)"
}

/**
  *
  * MBean that exposes statistical information about the storage service.
  */
trait StorageServiceMXBean {

  /**
    * @return An array containing data about the open streams.
    */
  def getOpenStreams: Array[OpenStreamInfoMBean]

  /**
    * @return The number of open streams.
    */
  def getOpenStreamCount: Int

}

class StorageServiceMXBeanImpl extends StorageServiceMXBean {
  override def getOpenStreams: Array[OpenStreamInfoMBean] = {
    // Read once so every stream's age uses the same reference time.
    val now = System.currentTimeMillis()
    // The second tuple value is a start time in milliseconds; started at 1000 with now 4000 gives
    // an age of 3000.
    StorageServiceStats.openStreams.map(si => new OpenStreamInfo(si._1, now - si._2)).toArray
  }

  override def getOpenStreamCount: Int = StorageServiceStats.openStreamCount
}
