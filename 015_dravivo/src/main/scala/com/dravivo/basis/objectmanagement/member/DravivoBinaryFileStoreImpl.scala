/*
 * Stores a binary member's content in an external storage service, while the owning object keeps
 * only a storage key string in another member, plus optional members for the file name, a
 * content-present flag and the size. setValue runs inside a transaction: it stores the stream
 * under a fresh key, creates an unreferenced-file record for it, and records in a KeyState which
 * key was committed before. setOriginalValue resolves that state by marking the previously
 * committed key obsolete and deleting the new file's record, then resets to Clean. Reads resolve
 * the key with a sudo clone after a read-access check. All changes within one dirty period must
 * come from a single context, which is held in lastUsedContext.
 */
package com.dravivo.basis.objectmanagement.member

import java.io._
import java.nio.charset.StandardCharsets
import java.util.Base64.getEncoder
import java.util.Date

import com.dravivo.basis.action.Context
import com.dravivo.basis.component.InternalCore
import com.dravivo.basis.conf.PerformDeleteFromStorage
import com.dravivo.basis.objectmanagement.DravivoObjectMemberImpl
import com.dravivo.basis.objectmanagement.member.DravivoBinaryFileStoreImpl._
import com.dravivo.core.CoreRuntimeException
import com.dravivo.core.objectmanagement.SecurityRuntimeException
import com.dravivo.core.objectmanagement.member.DravivoBinaryFileStore
import com.dravivo.filedocumentprocessor.UnreferencedFile
import com.dravivo.implicits._
import com.dravivo.logging.ILogNode
import com.dravivo.shared.util.Base64Decoder
import com.dravivo.shared.util.IOUtils._
import com.dravivo.shared.util.TryUtils.TryOps
import com.dravivo.storage.StorageService
import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import com.dravivo.systemwideinterfaces.core.IDravivoObjectMember.MemberState
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoIdentifier, IDravivoObject}
import org.apache.commons.io.IOUtils

import scala.util.Try

object DravivoBinaryFileStoreImpl {
  /**
   * Clean means the key has not changed since the last setOriginalValue. Dirty holds the key read
   * before the first change (committedKey) and the unreferenced-file record of the most recently
   * stored content.
   */
  private sealed trait KeyState
  private case object Clean extends KeyState
  private case class Dirty(committedKey: Option[String], newUnreferencedFile: Option[IDravivoObject]) extends KeyState
}

class DravivoBinaryFileStoreImpl(memberInit: MemberInit[InputStream],
                                keyField: String,
                                fileNameField: Option[String],
                                contentIndicatorField: Option[String],
                                sizeField: Option[String]) extends DravivoObjectMemberImpl[InputStream](memberInit) with DravivoBinaryFileStore {

  /**
   * Builds the MemberInit from the meta primitive's name and its virtual action name, which may be
   * null and then becomes None.
   */
  def this(metaPrimitive: IMetaPrimitive, keyField: String, fileNameField: Option[String], contentIndicatorField: Option[String], sizeField: Option[String]) {
    this(new MemberInit[InputStream](metaPrimitive.getName, Option(metaPrimitive.getVirtualActionName)), keyField, fileNameField, contentIndicatorField, sizeField)
  }

  /**
   * The context that began the current dirty period; inContext compares against it and
   * setOriginalValue uses it to clean up.
   */
  private var lastUsedContext: Option[Context] = Option.empty
  private var keyMemberState: KeyState = Clean


  override def setValue(context: IContext, value: InputStream, performValidation: Boolean): Unit = synchronized {
    checkBeforeSetValue(context, value, performValidation)
    inContext(context) {
      // A null value gets no key, so nothing is stored
      val newKey = Option(value).map(_ => storageService.newKey())
      // The record is built in a separate transaction with state new, tagged with this instance
      // and the caller's transaction id, before any bytes are stored; build yields an Option, so a
      // key may end up without a record.
      val newUnreferencedFile = newKey.flatMap { key =>
        new UnreferencedFile.Builder(key)
          .withStateNew(getInstanceId, context.getTransactionId)
          .inSeparateTransaction
          .build(core, performDeleteFromStorage, core.createSystemContext())
      }

      newKey.foreach(storageService.store(_, value))
      // The member is marked changed even when the value is null, which clears the key.
      updateMemberStates(value != null)

      val sudoContext = context.createSudoClone()
      // Only the first change in a dirty period captures the committed key. Example: with stored
      // key K0, setting A then B leaves committedKey Some(K0), and newUnreferencedFile becomes B's
      // record, replacing A's.
      keyMemberState = keyMemberState match {
        case Clean    => Dirty(getKey(sudoContext), newUnreferencedFile)
        case d: Dirty => d.copy(newUnreferencedFile = newUnreferencedFile)
      }

      // The key, flag and size members are written through the sudo clone, so the caller's write
      // rights on them are not checked here.
      getMxObject.setValue(sudoContext, keyField, newKey.orNull)
      contentIndicatorField.foreach(getMxObject.setValue(sudoContext, _, Option(value).isDefined))
      // The size is null for a null value and -1 when the storage lookup fails.
      sizeField.foreach(getMxObject.setValue(sudoContext, _, newKey.map(k => Long.box(getStoredSizeSafe(k))).orNull))

      setSystemAttributesAfterChange(sudoContext)
    }
  }

  /**
   * Requires a transaction and binds the first context it sees; a second context with a different
   * contextId is rejected. If the action throws, the binding is undone only when this call created
   * it, so an earlier successful change keeps its context.
   */
  private def inContext(context: IContext)(action: => Unit): Unit = synchronized {
    if (!context.isInTransaction) throw new CoreRuntimeException("Setting value of FileStoreDravivoBinaryImpl outside of a transaction, may cause a stale file in file storage if not committed.")
    val contextIdWasEmpty = lastUsedContext.isEmpty
    if (lastUsedContext.isEmpty) {
      lastUsedContext = Some(toContext(context))
    } else if(!lastUsedContext.map(_.contextId).contains(context.asInstanceOf[Context].contextId)) throw new CoreRuntimeException("Trying to change value of DravivoBinary from two different contexts.")
    try {
      action
    } catch {
      case ex: Throwable =>
        if (contextIdWasEmpty)  {
          lastUsedContext = None
        }
        throw ex
    }
  }

  /**
   * Returns -1 instead of throwing, after logging a warning; getLength later turns negative sizes
   * into null.
   */
  private def getStoredSizeSafe(key: String): Long = {
    Try {
      storageService.getStoredSize(key)
    }.getOrRecover { exception =>
      logger.warn(s"Failed to get stored size for $key.", exception)
      -1L
    }
  }

  /**
   * Whether dirty or clean, the state and context binding are reset at the end. A dirty state with
   * no bound context throws.
   */
  override def setOriginalValue(): Unit = {
    setState(MemberState.UNCHANGED)

    keyMemberState match {
      case Clean =>
      case Dirty(committedKey, unreferencedFile) =>
        val context = lastUsedContext.getOrElse(throw new IllegalStateException("Trying to 'setOriginalValue' on binary that is not bound to a transaction.")).createSudoClone()
        // The replaced key is marked obsolete, and the new content's record is deleted so that
        // content stays referenced.
        committedKey foreach { key =>
          new UnreferencedFile.Builder(key)
            .withStateObsolete
            .build(core, performDeleteFromStorage, context)
        }
        unreferencedFile foreach (core.delete(context, _))
    }
    keyMemberState = Clean
    lastUsedContext = None
  }

  /**
   * Returns null when there is no key. Retrieval is passed to LazyInputStream as a function rather
   * than called here.
   */
  override def getValue(context: IContext): InputStream = {
    checkReadAccess(context)
    getKey(context.createSudoClone())
      .map(key => new LazyInputStream(() => storageService.retrieve(key)))
      .orNull
  }

  override def getValue(context: IContext, start: Long, length: Long): InputStream = {
    checkReadAccess(context)
    getKey(context.createSudoClone())
      .map(key => new LazyInputStream(() => storageService.retrieve(key, start, length)))
      .orNull
  }

  /**
   * IOExceptions during the copy are logged and rethrown. Both streams are always closed,
   * including the caller's `out`.
   */
  override def retrieveValue(context: IContext, out: OutputStream): Unit = {
    checkReadAccess(context)
    // When there is no key, or storage returns null, nothing is copied, but out is still closed.
    val inOpt = getKey(context.createSudoClone())
      .flatMap(key => Option(storageService.retrieve(key)))
    try {
      inOpt.foreach(in => IOUtils.copy(in, out))
    } catch {
      case e: IOException =>
        logger.error(e)
        throw new DravivoRuntimeException("Failed to retrieve binary field", e)
    } finally {
      inOpt.foreach(closeQuietly)
      closeQuietly(out)
    }
  }

  private def closeQuietly(closeable: Closeable): Unit = {
    closeable.closeQuietly(logger.error(_: IOException))
  }

  /**
   * The length argument is ignored; the whole stream is stored through setValue.
   */
  override def storeValue(context: IContext, value: InputStream, length: Long): Unit = setValue(context, value)

  /**
   * Reads the whole content into memory and Base64-encodes it. A missing value, an IOException, or
   * a DravivoRuntimeException from getValue is rethrown wrapped, with the object type, member name
   * and id in the message.
   */
  override def parseValueToString(context: IContext): String = {
    try {
      val value = getValue(context)
      if (value == null) throw new DravivoRuntimeException("value was null for filedocument")

      val byteArray = try IOUtils.toByteArray(value) finally closeQuietly(value)
      val encodeBase64 = getEncoder.encode(byteArray)
      new String(encodeBase64, StandardCharsets.UTF_8)
    } catch {
      case e @ (_: DravivoRuntimeException | _: IOException) =>
        throw new DravivoRuntimeException(s"Error retrieving string value for filedocument '${getMxObject.getType}.$getName' (guid: ${getMxObject.getId.toLong})", e)
    }
  }

  /**
   * Inverse of parseValueToString: decodes Base64 text into a stream.
   */
  override def getValueFromString(stringValue: String): InputStream = {
    Base64Decoder.decodeAsStream(stringValue)
  }

  /**
   * Requires delete rights on the owning object and marks the current key deleted through an
   * unreferenced-file record. The key member and KeyState are left as they are.
   */
  override def deleteFile(context: IContext): Unit = {
    if (!getMxObject.hasDeleteRights(context)) throw new SecurityRuntimeException("Deleting file failed for security reasons.")
    val sudoContext = context.createSudoClone()
    getKey(sudoContext).foreach { key =>
      new UnreferencedFile.Builder(key)
        .withStateDeleted
        .build(core, performDeleteFromStorage, sudoContext)
    }
  }

  private def core: InternalCore = getComponent.core
  private def storageService: StorageService = getComponent.storageService
  private def logger: ILogNode = core.getLogger("Core")
  private def getInstanceId: IDravivoIdentifier = getComponent.runtime.getInstanceId
  private def performDeleteFromStorage: PerformDeleteFromStorage = getComponent.runtimeConfiguration.performDeleteFromStorage

  /**
   * The key member is cast to DravivoStringImpl; a null string gives None.
   */
  private def getKey(context: IContext): Option[String] = {
    Option(getMxObject.getMember(context, keyField).asInstanceOf[DravivoStringImpl].getValue(context))
  }

  private def setSystemAttributesAfterChange(sudoContext: IContext): Unit = {
    if (getMxObject.hasChangedDateAttribute || getMxObject.hasChangedByAttribute) {
      if (getMxObject.hasChangedDateAttribute) getMxObject.setValue(sudoContext, "changedDate", new Date())
      // changedBy is skipped for system sessions, which have no user to record.
      if (getMxObject.hasChangedByAttribute && !sudoContext.getSession.isSystemSession) getMxObject.setValue(sudoContext, "System.changedBy", sudoContext.getSession.getUserId())
    }
  }

  // Methods related to DravivoBinaryFileStore
  override def getLength(context: IContext): java.lang.Long = {
    // Checks read access on the size member when one is configured, otherwise on the binary
    // itself, then asks storage for the size of the current key.
    def sizeFromStorage(context: IContext): Option[java.lang.Long] = {
      sizeField match {
        case Some(memberName) => getMxObject.getMember(context, memberName).asInstanceOf[DravivoObjectMemberImpl[_]].checkReadAccess(context)
        case None             => checkReadAccess(context) // checks read access on binary itself
      }
      getKey(context.createSudoClone()).map(storageService.getStoredSize)
    }

    // A value in the size field is preferred over storage. Example: a field holding -1 from a
    // failed lookup is Some(-1), so storage is not consulted, and the filter turns the result into
    // null.
    val sizeFromField = sizeField.flatMap(getMxObject.getTyped[java.lang.Long](context, _))
    sizeFromField.orElse(sizeFromStorage(context))
      .filter(_ >= 0)
      .orNull
  }

  override def getContentType(context: IContext): String = null

  override def getFileName(context: IContext): String = {
    fileNameField.flatMap(getMxObject.getTyped[String](context, _)).orNull
  }

  override def getETag(context: IContext): String = {
    // Uses the changedDate millis as the ETag; without that attribute or value, the current time
    // is used, so the tag differs on each call.
    val etag = if (getMxObject.hasChangedDateAttribute)
      getMxObject.getTyped[Date](context, "changedDate")
    else
      None
    etag.getOrElse(new Date()).getTime.toString
  }

  /**
   * The copy shares the field configuration but starts Clean with no bound context.
   */
  override protected def copyWithMemberInit(memberInit: MemberInit[InputStream]): DravivoObjectMemberImpl[InputStream] = {
    new DravivoBinaryFileStoreImpl(memberInit, keyField, fileNameField, contentIndicatorField, sizeField)
  }
}
