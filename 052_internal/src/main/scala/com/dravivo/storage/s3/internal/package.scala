/*
 * Names the log node used for S3 storage logging.
 */
package com.dravivo.storage.s3

package object internal {
  val S3LogNodeName = "StorageS3"
}
