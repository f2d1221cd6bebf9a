/*
 * Gives the Azure blob container type a shorter alias within this package.
 */
package com.dravivo.storage.azure

import com.microsoft.azure.storage.blob.CloudBlobContainer

package object internal {
  type BlobContainer = CloudBlobContainer
}
