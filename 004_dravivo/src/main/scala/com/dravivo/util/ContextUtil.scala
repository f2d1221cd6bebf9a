/*
 * Adds context helpers for transactions and for guarding writes to Materialised Virtual Entities.
 * RichContext is a value class that forwards `context.checkHasMveAccess(meta)` to the object-level
 * check. withTransaction runs a block between start and end or rollback.
 */
package com.dravivo.util

import com.dravivo.basis.action.Context
import com.dravivo.basis.objectmanagement.meta.metamodel.MetaObject
import com.dravivo.core.CoreRuntimeException
import com.dravivo.objectmanagement.meta.metamodel.IMetaObjectMaterializedRemoteSource
import com.dravivo.systemwideinterfaces.core.IContext
import com.dravivo.systemwideinterfaces.core.meta.IMetaObject
import scala.jdk.OptionConverters.RichOptional
import scala.util.{Failure, Success, Try}

object ContextUtil {
  implicit class RichContext(val context: IContext) extends AnyVal {
    def withTransaction[T](func: => Try[T]): Try[T] = {
      context.startTransaction()
      // A thrown exception rolls back and then propagates. A returned Failure is rolled back
      // below, while a Success ends the transaction, and the result is returned unchanged.
      val result = try func catch { case e: Throwable => context.rollbackTransaction(); throw e }
      result match {
        case Success(_) => context.endTransaction()
        case Failure(_) => context.rollbackTransaction()
      }
      result
    }

    def checkHasMveAccess(metaObject: IMetaObject): Unit =
      ContextUtil.checkHasMveAccess(metaObject, context)
  }

  /**
    * Checks whether this metaObject is from a remote source,
    * and if so, whether the context allows updates to MVEs.
    *
    * If it's not safe to update, throws a fitting exception
    */
  def checkHasMveAccess(metaObject: IMetaObject, context: IContext): Unit = {
    // The casts throw ClassCastException for other implementations. Only a materialised remote
    // source with a non-materializer context raises the error, and any other source passes.
    if (
      metaObject.asInstanceOf[MetaObject].getSource.toScala match {
        case Some(_: IMetaObjectMaterializedRemoteSource) if !context.asInstanceOf[Context].isMaterializer => true
        case _                                                                                           => false
      }
    ) throw new CoreRuntimeException(s"Cannot modify Materialised Virtual Entity : ${metaObject.getName}")
  }
}
