/*
 * A binary member keeps its value as a RereadableInputStream, so that each getValue or
 * getOriginalValue hands out a fresh reader over the same bytes. The value is fetched lazily: the
 * first get on a non-virtual object that is not newly instantiated and has an id pulls the field
 * through retrieveBinaryField. setValue and storeValue set the value directly, and the initialized
 * flag stops that fetch. storeValue writes through commitBinaryField before replacing the cached
 * value. retrieveValue streams from the bus straight to an output and leaves the cache alone.
 */
package com.dravivo.basis.objectmanagement.member

import java.io._

import com.dravivo.core.CoreRuntimeException
import com.dravivo.core.objectmanagement.member.DravivoBinaryDatabase
import com.dravivo.shared.util.Base64Decoder
import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import com.dravivo.systemwideinterfaces.core.IContext
import com.dravivo.systemwideinterfaces.core.IDravivoObject.ObjectState
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive

object DravivoBinaryDatabaseImpl {

  def fromMetaPrimitive(primitive: IMetaPrimitive): DravivoBinaryDatabaseImpl = {
    new DravivoBinaryDatabaseImpl(primitive.getName, Option(primitive.getVirtualActionName))
  }

}

class DravivoBinaryDatabaseImpl(memberInit: MemberInit[InputStream])
  extends com.dravivo.basis.objectmanagement.DravivoObjectMemberImpl[InputStream](memberInit)
    with DravivoBinaryDatabase{

  /**
   * Stays false until a value is fetched, assigned or stored, so ensureInitalized fetches at most
   * once after that.
   */
  private var initialized = false

  def this(name: String, virtualActionName: Option[String] = None) {
    this(new MemberInit[InputStream](name, virtualActionName))
  }

  override def getValue(context: IContext, start: Long, length: Long): InputStream = {

    val in: InputStream = getValue(context)
    if (in == null) return null

    // One read fills at most start + length bytes. For start 2 and length 3, a read of 5 bytes
    // gives a 3-byte stream from offset 2, and a read of 4 bytes gives 2 bytes. An empty stream
    // gives 0.
    val bytes = new Array[Byte]((start + length).toInt)
    val readCount = org.apache.commons.io.IOUtils.read(in, bytes)
    val realLength = Math.max(readCount - start, 0).toInt

    new ByteArrayInputStream(bytes, start.toInt, realLength)
  }

  override def setValue(context: IContext, streamValue: InputStream, performValidation: Boolean): Unit = {
    // Wrapping lets later reads replay the stream. Setting the flag stops ensureInitalized from
    // overwriting this value with the stored one.
    super.setValue(context, toRereadableStream(Option(streamValue)).orNull, performValidation)
    initialized = true
  }

  override def getValue(context: IContext): InputStream = {
    ensureInitalized(context)
    createReader(Option(super.getValue(context))).orNull
  }

  override def getOriginalValue(context: IContext): InputStream = {
    ensureInitalized(context)
    createReader(Option(super.getOriginalValue(context))).orNull
  }

  private def ensureInitalized(context: IContext) {
    if (!initialized && !isVirtual) {
      // An INSTANTIATED object, or one without an id, has nothing stored yet. No fetch happens and
      // the flag stays false, so the check repeats on the next get.
      if (getMxObject.getState != ObjectState.INSTANTIATED && getMxObject.getId != null) {
        val streamValue = getComponent.connectionBus.retrieveBinaryField(context, getMxObject, getName)
        updateValue(toRereadableStream(Option(streamValue)))
      }
    }
  }

  override def parseValueToString(context: IContext):String = {
    throw new DravivoRuntimeException(s"Error retrieving string value for filedocument '${getMxObject.getType}.$getName' (guid: ${getMxObject.getId.toLong})")
  }

  override def retrieveValue(context: IContext, output: OutputStream): Unit = {
    val streamValue: InputStream = getComponent.connectionBus.retrieveBinaryField(context, getMxObject, getName)
    try {
      // A null stream from the bus copies nothing. An IOException is logged and rethrown as
      // DravivoRuntimeException.
      Option(streamValue).foreach(org.apache.commons.io.IOUtils.copy(_, output))
    }
    catch {
      case e: IOException =>
        getComponent.core.getLogger("Core").error(e)
        throw new DravivoRuntimeException("Failed to retrieve binary field", e)
    } finally {
      // Both streams are closed whatever the outcome, including the caller's output stream.
      closeQuietly(streamValue)
      closeQuietly(output)
    }
  }

  private def closeQuietly(closeable: Closeable): Unit = {
    try Option(closeable).foreach(_.close())
    catch {
      // A failed close is only logged, so it does not replace the result or exception of the work
      // before it.
      case e: IOException => getComponent.core.getLogger("Core").error(e)
    }
  }

  override def storeValue(context: IContext, streamValue: InputStream, length: Long): Unit = {
    if (isVirtual) throw new CoreRuntimeException("A virtual primitive cannot be assigned a value, as it represents an action")

    val rereadableValue = toRereadableStream(Option(streamValue))
    // The incoming stream is closed after the commit, also a failed one; the rereadable wrapper
    // stays as the member value.
    try getComponent.connectionBus.commitBinaryField(
      context,
      getMxObject,
      getName,
      createReader(rereadableValue).orNull,
      Option(length)
    )
    finally closeQuietly(streamValue)
    // The cached value changes only after the commit returns; a throwing commit leaves the
    // previous value in place.
    updateValue(rereadableValue)
    getMxObject.updateSystemAttributes(context)
  }

  override def getValueFromString(stringValue: String): InputStream = {
    Base64Decoder.decodeAsStream(stringValue)
  }

  override def getLength(context: IContext): java.lang.Long = null

  override def getContentType(context: IContext): String = null

  override def getFileName(context: IContext): String = null

  /**
   * The tag is the current time in milliseconds, so calls in different milliseconds get different
   * tags.
   */
  override def getETag(context: IContext): String = System.currentTimeMillis.toString

  /**
    * Replaces the value with the given stream and marks this member as initialized.
    */
  private def updateValue(rereadableValue: Option[RereadableInputStream]): Unit = {
    value = rereadableValue.orNull
    initialized = true
    updateMemberStates(rereadableValue.isDefined)
  }

  private def toRereadableStream(stream: Option[InputStream]): Option[RereadableInputStream] = {
    // An already rereadable stream is kept as is, so repeated calls never nest wrappers.
    stream.map {
      case rereadableStream: RereadableInputStream => rereadableStream
      case stream => new RereadableInputStream(stream)
    }
  }

  /**
   * collect yields None for any stream that is not a RereadableInputStream, which getValue turns
   * into null.
   */
  private def createReader(stream: Option[InputStream]): Option[InputStream] = stream.collect {
        case rereadable: RereadableInputStream => rereadable.createReader()
      }

  override protected def copyWithMemberInit(memberInit: MemberInit[InputStream]) =
    new DravivoBinaryDatabaseImpl(memberInit)

}
