package com.dravivo

import java.io.InputStream
import java.math.BigDecimal
import java.util

import com.dravivo.basis.objectmanagement.DravivoObjectMember
import com.dravivo.basis.value.{
  BinaryValue,
  BooleanValue,
  DateTimeValue,
  DecimalValue,
  IdentifierValue,
  LongValue,
  DravivoValue,
  RefSetValue,
  StringValue
}
import com.dravivo.systemwideinterfaces.core.{ IContext, IDravivoIdentifier, IDravivoObject }

import scala.jdk.CollectionConverters._

package object implicits {

  /**
    * Extra operations on `IDravivoObject`.
    */
  final implicit class DravivoObjectOps(val mxObject: IDravivoObject) extends AnyVal {
    import DravivoObjectOps.ConvertTo

    /**
      * Get the value of a member as a `DravivoValue`.
      *
      * Use this method if you need access to the `DravivoValue` itself. Use [[getTyped]] if you need
      * direct access to the underlying value.
      *
      * @return A `DravivoValue` containing the value of the member.
      */
    def get(memberName: String)(implicit context: IContext): DravivoValue =
      DravivoValue(mxObject.getValue(context, memberName))

    /**
      * Get the value of a member in its typed form.
      *
      * @tparam A The type of the value to return (for example, `String`, or `StringValue`).
      * @return The current value of the member.
      */
    def getTyped[A](
        memberName: String
    )(implicit
        context: IContext,
        convert: ConvertTo[A]
    ): Option[A] =
      // A null member value gives `None`, so `convert.from` never sees null.
      Option(mxObject.getValue(context, memberName)).map(convert.from)

    def getTyped[A: ConvertTo](
        context: IContext,
        memberName: String
    ): Option[A] =
      // This overload takes the context explicitly, for callers that have no implicit `IContext`
      // in scope.
      getTyped[A](memberName)(context, implicitly[ConvertTo[A]])

    /**
      * Get the original value of a member in its typed form.
      *
      * @tparam A The type of the value to return (for example, `String`, or `StringValue`).
      * @return The original value of the member.
      */
    def getTypedOriginal[A](
        memberName: String
    )(implicit
        context: IContext,
        convert: ConvertTo[A]
    ): Option[A] =
      // The member is cast to the converter's `From` type so that `getOriginalValue` returns the
      // stored form that `convert.from` expects. A null original value gives `None`.
      Option(mxObject.getMember(context, memberName).asInstanceOf[DravivoObjectMember[convert.From]].getOriginalValue(context))
        .map(convert.from)

    /**
     * This overload takes the context explicitly, for callers that have no implicit `IContext` in
     * scope.
     */
    def getTypedOriginal[A: ConvertTo](
        context: IContext,
        memberName: String
    ): Option[A] =
      getTypedOriginal[A](memberName)(context, implicitly[ConvertTo[A]])

    /**
      * Set a member to a given `DravivoValue`.
      */
    def set(
        memberName: String,
        value: DravivoValue
    )(implicit
        context: IContext
    ): Unit =
      // The raw value inside the `DravivoValue` is stored, not the wrapper itself.
      mxObject.setValue(context, memberName, value.get.asInstanceOf[Object])

    /**
      * Update the value of a member.
      *
      * If the member has the value `x` before `update` is called, then after `update` completes it will
      * have the value `f(x)`.
      *
      * @tparam A The type of the value to update (for example, `String`, or `StringValue`).
      */
    def update[A](
        memberName: String,
        f: A => A
    )(implicit
        context: IContext,
        convert: ConvertTo[A]
    ): Unit =
      // If the member is currently null, nothing is written and `f` is never called.
      getTyped[A](memberName).foreach { value =>
        mxObject.setValue(context, memberName, convert.to(f(value)).asInstanceOf[Object])
      }

    /**
      * Increment the `MxObjectVersion` of the object by 1.
      */
    def incrementOptimisticLockVersion()(implicit context: IContext): Unit = {
      // Unboxing with `asInstanceOf[Long]` turns a null version into 0, so a missing version
      // becomes 1. Otherwise, for example, 4 becomes 5.
      val newValue = mxObject.getValue(context, "MxObjectVersion").asInstanceOf[Long] + 1
      mxObject
        .getMember(context, "MxObjectVersion")
        .asInstanceOf[com.dravivo.basis.objectmanagement.DravivoObjectMember[Long]]
        .setInitialValue(newValue)
    }
  }

  object DravivoObjectOps {

    /**
      * Conversions between the stored value of a member and its typed form.
      */
    trait ConvertTo[A] {
      /**
       * `From` is the type the member actually stores. `getTypedOriginal` casts the member to it.
       */
      type From
      def from(value: From): A
      def to(value: A): From
    }

    object ConvertTo {

      private class IdentityConvert[A] extends ConvertTo[A] {
        type From = A
        def from(value: A): A = value
        def to(value: A): A = value
      }

      /**
       * `From` is the raw value wrapped by the `DravivoValue`. Reading wraps it with the given
       * factory, and writing unwraps it with `get()`.
       */
      private class ValueConvert[A <: DravivoValue](f: A#Type => A) extends ConvertTo[A] {
        type From = A#Type
        def from(value: A#Type): A = f(value)
        def to(value: A): A#Type = value.get()
      }

      implicit val intConvert: ConvertTo[Int] = new IdentityConvert
      implicit val javaIntConvert: ConvertTo[java.lang.Integer] = new IdentityConvert

      implicit val longConvert: ConvertTo[Long] = new IdentityConvert
      implicit val javaLongConvert: ConvertTo[java.lang.Long] = new IdentityConvert

      implicit val stringConvert: ConvertTo[String] = new IdentityConvert
      implicit val booleanConvert: ConvertTo[Boolean] = new IdentityConvert
      implicit val javaBooleanConvert: ConvertTo[java.lang.Boolean] = new IdentityConvert

      implicit val decimalConvert: ConvertTo[BigDecimal] = new IdentityConvert

      implicit val dateTimeConvert: ConvertTo[java.util.Date] = new IdentityConvert

      implicit val binaryConvert: ConvertTo[InputStream] = new IdentityConvert

      implicit val identifierConvert: ConvertTo[IDravivoIdentifier] = new IdentityConvert

      implicit val javaRefSetConvert: ConvertTo[java.util.List[IDravivoIdentifier]] = new IdentityConvert

      implicit val doubleConvert: ConvertTo[Double] = new ConvertTo[Double] {
        type From = BigDecimal
        def from(value: BigDecimal): Double = value.doubleValue
        // `new BigDecimal(double)` keeps the exact binary value of the double, so 0.1 is stored as
        // 0.1000000000000000055511151231257827..., not as 0.1.
        def to(value: Double): BigDecimal = new BigDecimal(value)
      }

      implicit val scalaRefSetConvert: ConvertTo[Seq[IDravivoIdentifier]] = new ConvertTo[Seq[IDravivoIdentifier]] {
        type From = java.util.List[IDravivoIdentifier]
        // `toSeq` copies the buffer view, so later changes to the Java list do not show through.
        def from(value: util.List[IDravivoIdentifier]): Seq[IDravivoIdentifier] = value.asScala.toSeq
        def to(value: scala.Seq[IDravivoIdentifier]): util.List[IDravivoIdentifier] =
          // This copies into a new mutable `ArrayList` that does not depend on the Scala `Seq`.
          new util.ArrayList(value.asJava)
      }

      implicit val longValueConvert: ConvertTo[LongValue] = new ValueConvert(LongValue.of)
      implicit val stringValueConvert: ConvertTo[StringValue] = new ValueConvert(StringValue.of)
      implicit val booleanValueConvert: ConvertTo[BooleanValue] = new ValueConvert(v => BooleanValue.apply(v))
      implicit val decimalValueConvert: ConvertTo[DecimalValue] = new ValueConvert(DecimalValue.of)
      implicit val dateTimeValueConvert: ConvertTo[DateTimeValue] = new ValueConvert(DateTimeValue.of)
      implicit val binaryValueConvert: ConvertTo[BinaryValue] = new ValueConvert(BinaryValue.of)
      implicit val identifierValueConvert: ConvertTo[IdentifierValue] = new ValueConvert(IdentifierValue.of)
      implicit val refSetValueConvert: ConvertTo[RefSetValue] = new ValueConvert(RefSetValue.of)

    }

  }

  /**
    * `Ordering[IDravivoObject]` instance that sorts by the ID of the objects.
    */
  implicit val dravivoObjectByIdOrdering: Ordering[IDravivoObject] =
    (l: IDravivoObject, r: IDravivoObject) => java.lang.Long.compare(l.getId.toLong, r.getId.toLong)

}
