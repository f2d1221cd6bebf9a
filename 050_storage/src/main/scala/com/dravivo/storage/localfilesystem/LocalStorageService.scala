/*
 * Stores file contents on local disk, one file per key, sharded into two folder levels by the
 * key's first four characters. Keys are validated before any path is built. Writes go to a
 * temporary file in the target folder and are then moved over the target atomically. Reads and
 * size queries require the file to exist; delete accepts a missing one.
 */
package com.dravivo.storage.localfilesystem

import java.io.{File, FileInputStream, InputStream}
import java.nio.file.{Files, StandardCopyOption}

import com.dravivo.basis.conf.ConfigurationImpl
import com.dravivo.core.conf.Configuration
import com.dravivo.logging.ILogManager
import com.dravivo.storage.{AbstractStorageService, FileNotFoundInStorageException, StorageService}
import org.apache.commons.io.input.BoundedInputStream
import org.osgi.service.component.annotations.{Activate, Component, Reference}

/**
 * The default storage service: each file under the uploaded files path (default BasePath/data/files) as
 * `<key[0..2]>/<key[2..4]>/<key>`. `MxRuntimeImplBase` picks it by its package name.
 */
@Component(service = Array(classOf[StorageService]))
class LocalStorageService @Activate() (@Reference logManager: ILogManager, @Reference configuration: Configuration)
  extends AbstractStorageService {

  protected override val logger = logManager.getLogNode("StorageLocalFileSystem")

  /**
   * ConfigurationImpl supplies its own uploaded files path; any other Configuration uses
   * data/files under the base path.
   */
  private def root: File = configuration match {
    case c: ConfigurationImpl => c.getUploadedFilesPath
    case c => new File(c.getBasePath, "data/files")
  }

  private def file(key: String): File = {
    // Only lowercase letters, digits and hyphens are allowed, so a key has no '/' or '.'. For
    // example, ab12cd maps to root/ab/12/ab12cd.
    require(key.matches("[a-z0-9-]+"), s"Invalid storage key '$key'")
    new File(new File(new File(root, key.take(2)), key.slice(2, 4)), key)
  }

  private def existing(key: String): File = {
    val f = file(key)
    if (!f.isFile) throw new FileNotFoundInStorageException(s"File $key does not exist in $root")
    f
  }

  override protected def doStore(key: String, content: InputStream): Unit = {
    val target = file(key)
    Files.createDirectories(target.getParentFile.toPath)
    // The temp file sits in the same folder, so the move stays on one file system; after a
    // successful move, deleteIfExists finds nothing to remove.
    val temporary = Files.createTempFile(target.getParentFile.toPath, key, ".tmp")
    try {
      Files.copy(content, temporary, StandardCopyOption.REPLACE_EXISTING)
      Files.move(temporary, target.toPath, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    } finally Files.deleteIfExists(temporary)
  }

  override protected def doRetrieve(key: String): InputStream = new FileInputStream(existing(key))

  override protected def doRetrieve(key: String, start: Long, length: Long): InputStream = {
    val in = new FileInputStream(existing(key))
    // Moves the position of the channel shared with the stream to start; the bounded stream then
    // ends after length bytes.
    in.getChannel.position(start)
    BoundedInputStream.builder().setInputStream(in).setMaxCount(length).get()
  }

  override protected def doDelete(key: String): Unit = Files.deleteIfExists(file(key).toPath)

  override protected def doGetStoredSize(key: String): Long = existing(key).length

  override protected def doGetContentLength(key: String): Long = doGetStoredSize(key)

  override def isLocal: Boolean = true
}
