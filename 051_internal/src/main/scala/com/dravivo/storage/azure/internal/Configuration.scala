/*
 * Declares the settings keys for Azure blob storage and a component that registers each key with a
 * type and a default value, then reads them back through typed accessors. The keys in the
 * companion object are used both for registration and by outside code. The credentials accessor
 * combines three of the settings into a single authorization choice.
 */
package com.dravivo.storage.azure.internal

import com.dravivo.configuration.Configuration.Parameter.RichStringParameter
import com.dravivo.configuration.Configuration.{DurationType, StringType, _}
import org.osgi.service.component.annotations.Component

import scala.concurrent.duration.FiniteDuration

/**
 * The key strings are public here so that other code can set or look up a parameter by the same
 * name the component registers.
 */
object Configuration {
  val AccountName = "com.dravivo.storage.azure.AccountName"
  val AccountKey = "com.dravivo.storage.azure.AccountKey"
  val ContainerName = "com.dravivo.storage.azure.Container"
  val ParallelismFactor = "com.dravivo.storage.azure.ParallelismFactor"
  val UseHttps = "com.dravivo.storage.azure.UseHttps"
  val TimeoutIntervalInMs = "com.dravivo.storage.azure.TimeoutIntervalInMs"
  val MaximumExecutionTimeInMs =
    "com.dravivo.storage.azure.MaximumExecutionTimeInMs"
  val SharedAccessSignature = "com.dravivo.storage.azure.SharedAccessSignature"
  val BlobEndpoint = "com.dravivo.storage.azure.BlobEndpoint"
  val CreateContainerIfNotExists =
    "com.dravivo.storage.azure.CreateContainerIfNotExists"

}

/**
 * Publishing under both classes lets consumers depend on this storage-specific type or on the
 * general configuration service.
 */
@Component(
  service = Array(classOf[Configuration],
    classOf[com.dravivo.configuration.Configuration])
)
class Configuration extends com.dravivo.configuration.Configuration {

  import Configuration._

  private val AccountName = register(Configuration.AccountName, StringType, "")
  private val AccountKey = register(Configuration.AccountKey, StringType, "")
  private val ContainerName = register(Configuration.ContainerName, StringType, "")
  /**
   * Defaults to 5 when the parallelism setting is not provided.
   */
  private val ParallelismFactor = register(Configuration.ParallelismFactor, IntType, 5)
  private val UseHttps = register(Configuration.UseHttps, BooleanType, true)
  /**
   * The value is read as milliseconds into an optional duration; with the None default, no timeout
   * is set unless configured.
   */
  private val TimeoutInterval = register[Option[FiniteDuration]](TimeoutIntervalInMs, OptionOf(DurationType.Millis), None)
  private val MaximumExecutionTime = register[Option[FiniteDuration]](MaximumExecutionTimeInMs, OptionOf(DurationType.Millis), None)
  private val SharedAccessSignature = register[Option[String]](Configuration.SharedAccessSignature, OptionOf(StringType), None)
  private val BlobEndpoint = register[Option[String]](Configuration.BlobEndpoint, OptionOf(StringType), None)
  private val CreateContainerIfNotExists = register(Configuration.CreateContainerIfNotExists, BooleanType, true)


  def accountName: Option[String] = AccountName.nonEmptyString

  def accountKey: Option[String] = AccountKey.nonEmptyString

  def containerName: Option[String] = ContainerName.nonEmptyString

  def parallelismFactor: Int = ParallelismFactor.value

  def useHttps: Boolean = UseHttps.value

  def timeoutInterval: Option[FiniteDuration] = TimeoutInterval.value

  def maximumExecutionTime: Option[FiniteDuration] = MaximumExecutionTime.value

  def sharedAccessSignature: Option[String] = SharedAccessSignature.value

  def blobEndpoint: Option[String] = BlobEndpoint.value

  def createContainerIfNotExists: Boolean = CreateContainerIfNotExists.value

  /**
   * Name plus key take priority, so with all three set the result is UserAndKey. A name without a
   * key but with a signature gives SharedAccessSignatureToken, and no key pair or signature gives
   * None.
   */
  def credentials: Option[Authorization] = (accountName, accountKey, sharedAccessSignature) match {
    case (Some(user), Some(key), _) => Some(UserAndKey(user, key))
    case (_, _, Some(sas)) => Some(SharedAccessSignatureToken(sas))
    case _ => None
  }
}
