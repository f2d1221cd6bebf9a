/*
 * Turns the S3 settings, a credentials provider and a client configuration into an S3 client.
 * build chooses between a plain and a client-side encrypting builder from the configured keys.
 * Both paths go through configure, which applies credentials, endpoint or region and global bucket
 * access before building.
 */
package com.dravivo.storage.s3.internal

import com.amazonaws.ClientConfiguration
import com.amazonaws.auth.AWSCredentialsProvider
import com.amazonaws.client.builder.AwsClientBuilder.EndpointConfiguration
import com.amazonaws.services.s3.model.SimpleMaterialProvider
import com.amazonaws.services.s3.{AmazonS3, AmazonS3Builder, AmazonS3Encryption, AmazonS3ClientBuilder, AmazonS3EncryptionClientBuilder}
import com.dravivo.logging.ILogNode

/** Builds the S3 client from the configuration: a client-side encrypting one when encryption keys are set. */
private[internal] class S3ClientBuilder(config: S3StorageConfiguration, logger: ILogNode) {

  /**
   * With no keys a plain client is built; otherwise the list is split into the key that encrypts
   * and the keys that are also kept for reading.
   */
  def build(credentials: AWSCredentialsProvider, clientConfig: ClientConfiguration): AmazonS3 = config.encryptionKeys match {
    case Nil => configure[AmazonS3ClientBuilder, AmazonS3](AmazonS3ClientBuilder.standard(), credentials, clientConfig)
    // The head of the list becomes the latest material and the others are added beside it. With
    // three configured keys the log line reads 3 key(s).
    case latest :: others =>
      val materials = new SimpleMaterialProvider().withLatest(latest)
      others.foreach(materials.addMaterial)
      logger.info(s"Using client-side encryption with ${others.size + 1} key(s).")
      configure[AmazonS3EncryptionClientBuilder, AmazonS3Encryption](AmazonS3EncryptionClientBuilder.standard().withEncryptionMaterials(materials), credentials, clientConfig)
  }

  private def configure[B <: AmazonS3Builder[B, C], C <: AmazonS3](builder: B, credentials: AWSCredentialsProvider, clientConfig: ClientConfiguration): C = {
    builder.withCredentials(credentials).withClientConfiguration(clientConfig)
    // A set endpoint takes precedence over the region. The region then only travels inside the
    // endpoint configuration, or as null when unset, and withRegion is not called.
    config.endPoint match {
      case Some(endPoint) => builder.withEndpointConfiguration(new EndpointConfiguration(endPoint, config.region.orNull))
      case None => config.region.foreach(builder.withRegion)
    }
    builder.withForceGlobalBucketAccessEnabled(config.forceGlobalBucketAccessEnabled)
    builder.build()
  }
}
