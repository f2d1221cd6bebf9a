package com.dravivo.storage.azure.internal

import com.microsoft.azure.storage.CloudStorageAccount
import com.microsoft.azure.storage.blob.{BlobRequestOptions, CloudBlobClient}

/** A storage account that hands out blob clients using the given request options. */
trait StorageAccount {
  def createCloudBlobClient(options: BlobRequestOptions): CloudBlobClient
}

class AzureStorageAccount(account: CloudStorageAccount) extends StorageAccount {
  override def createCloudBlobClient(options: BlobRequestOptions): CloudBlobClient = {
    val client = account.createCloudBlobClient()
    client.setDefaultRequestOptions(options)
    client
  }
}
