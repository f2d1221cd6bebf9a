/*
 * Converts between ONNX Runtime tensors and DravivoValue through two implicit extensions. When
 * reading a tensor, its element type picks a typed buffer or a TensorConverter. Its shape then
 * decides whether one element or the whole flattened array becomes the value, the latter as an
 * InputStream or Base64 string depending on the attribute type. When writing a value, its subtype
 * and the requested OnnxJavaType pick a TensorUtils factory, narrowing longs and decimals to the
 * requested width. Unsupported combinations come back as Left rather than as thrown exceptions.
 */
package com.dravivo.mlkit.microflow.utils

import ai.onnxruntime.{OnnxJavaType, OnnxTensor, OrtEnvironment}
import com.dravivo.basis.value.{BinaryValue, _}
import com.dravivo.mlkit.microflow.actions.converter.TensorConverter
import com.dravivo.mlkit.microflow.actions.converter.TensorConverter._
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive.PrimitiveType

import java.nio.{ByteBuffer, DoubleBuffer, FloatBuffer, IntBuffer, LongBuffer, ShortBuffer}
import scala.util.Try

package object utils {

  /**
   * Adds toDravivoValue to OnnxTensor; only the public overload is reachable from outside, and the
   * private ones do the per-type work.
   */
  implicit class OnnxTensorExtension(onnxTensor: OnnxTensor) {

    // A shape whose non-zero dimensions are all 1 holds a single value.
    private def inferShapeType(shape: Array[Long]): ShapeType =
      // Zero dimensions are ignored, so [1, 1], [0, 1] and an empty shape are Scalar, while [1, 3]
      // is Multidimensional.
      if (shape.filter(_ != 0).forall(_ == 1)) Scalar else Multidimensional

    /**
     * attributeType only matters for multidimensional tensors, where it selects the output form;
     * scalars ignore it.
     */
    def toDravivoValue(attributeType: PrimitiveType): Either[Throwable, DravivoValue] = {
      val shapeType = inferShapeType(onnxTensor.getInfo.getShape)
      // Numeric element types read through the matching java.nio buffer and resolve to the
      // overload for that buffer type.
      onnxTensor.getInfo.`type` match {
        case OnnxJavaType.INT8   => toDravivoValue(shapeType, onnxTensor.getByteBuffer, attributeType)
        case OnnxJavaType.INT16  => toDravivoValue(shapeType, onnxTensor.getShortBuffer, attributeType)
        case OnnxJavaType.INT32  => toDravivoValue(shapeType, onnxTensor.getIntBuffer, attributeType)
        case OnnxJavaType.INT64  => toDravivoValue(shapeType, onnxTensor.getLongBuffer, attributeType)
        case OnnxJavaType.FLOAT  => toDravivoValue(shapeType, onnxTensor.getFloatBuffer, attributeType)
        case OnnxJavaType.DOUBLE => toDravivoValue(shapeType, onnxTensor.getDoubleBuffer, attributeType)
        // BOOL and STRING have no typed buffer here, so they go through getValue with the implicit
        // converter named explicitly.
        case OnnxJavaType.BOOL   => toDravivoValue[Boolean](onnxTensor, attributeType)(BooleanTensorConverter)
        case OnnxJavaType.STRING => toDravivoValue[String](onnxTensor, attributeType)(StringTensorConverter)
        // Any other element type returns Left before any tensor data is read.
        case other =>
          Left(new UnsupportedOperationException(s"Onnx Java Type $other is not supported."))
      }
    }

    /**
     * Generic path used for BOOL and STRING: getValue is cast to TensorConverter.Tensor and
     * flattened into a one-dimensional Array[T], and the shape is inferred again from the tensor
     * itself.
     */
    private def toDravivoValue[T: TensorConverter.TensorConverter](
        onnxTensor: OnnxTensor,
        attributeType: PrimitiveType
    ): Either[Throwable, DravivoValue] = {
      val tensorValue = onnxTensor.getValue
      val array       = TensorConverter.flatten[T](tensorValue.asInstanceOf[TensorConverter.Tensor])
      inferShapeType(onnxTensor.getInfo.getShape) match {
        case Scalar =>
          // head reads the first flattened element; for shape [0] the array is empty, so head
          // throws and the Try returns Left.
          Try(DravivoValue(array.head)).toEither
        case Multidimensional =>
          Try {
            // Binary yields an InputStream over the flattened elements and String a Base64 text;
            // other attribute types throw inside the Try and so become Left.
            attributeType match {
              case PrimitiveType.Binary => DravivoValue(TensorConverter.toInputStream(array))
              case PrimitiveType.String => DravivoValue(TensorConverter.toBase64(array))
              case other                => throw new UnsupportedOperationException(s"Multidimensional $other is not supported.")
            }
          }.toEither
      }
    }

    /**
     * Byte overload: a Scalar reads one element with get(), while a Multidimensional tensor hands
     * the buffer's backing array to ByteTensorConverter.
     */
    private def toDravivoValue(
        shapeType: ShapeType,
        buffer: ByteBuffer,
        attributeType: PrimitiveType
    ): Either[Throwable, DravivoValue] =
      shapeType match {
        case Scalar => Try(DravivoValue(buffer.get())).toEither
        case Multidimensional =>
          Try {
            // array() returns the whole backing array regardless of position; a buffer without an
            // accessible array throws here, which the Try turns into Left.
            val array = buffer.array()
            attributeType match {
              case PrimitiveType.Binary => DravivoValue(TensorConverter.toInputStream(array)(ByteTensorConverter))
              case PrimitiveType.String => DravivoValue(TensorConverter.toBase64(array)(ByteTensorConverter))
              case other                => throw new UnsupportedOperationException(s"Multidimensional $other is not supported.")
            }
          }.toEither
      }

    /**
     * Same scheme as the byte overload for 16-bit elements, using ShortTensorConverter.
     */
    private def toDravivoValue(
        shapeType: ShapeType,
        buffer: ShortBuffer,
        attributeType: PrimitiveType
    ): Either[Throwable, DravivoValue] =
      shapeType match {
        case Scalar => Try(DravivoValue(buffer.get())).toEither
        case Multidimensional =>
          Try {
            val array = buffer.array()
            attributeType match {
              case PrimitiveType.Binary => DravivoValue(TensorConverter.toInputStream(array)(ShortTensorConverter))
              case PrimitiveType.String => DravivoValue(TensorConverter.toBase64(array)(ShortTensorConverter))
              case other                => throw new UnsupportedOperationException(s"Multidimensional $other is not supported.")
            }
          }.toEither
      }

    /**
     * Same scheme for 32-bit integers, using IntTensorConverter.
     */
    private def toDravivoValue(
        shapeType: ShapeType,
        buffer: IntBuffer,
        attributeType: PrimitiveType
    ): Either[Throwable, DravivoValue] =
      shapeType match {
        case Scalar => Try(DravivoValue(buffer.get())).toEither
        case Multidimensional =>
          Try {
            val array = buffer.array()
            attributeType match {
              case PrimitiveType.Binary => DravivoValue(TensorConverter.toInputStream(array)(IntTensorConverter))
              case PrimitiveType.String => DravivoValue(TensorConverter.toBase64(array)(IntTensorConverter))
              case other                => throw new UnsupportedOperationException(s"Multidimensional $other is not supported.")
            }
          }.toEither
      }

    /**
     * Same scheme for 64-bit integers, using LongTensorConverter.
     */
    private def toDravivoValue(
        shapeType: ShapeType,
        buffer: LongBuffer,
        attributeType: PrimitiveType
    ): Either[Throwable, DravivoValue] =
      shapeType match {
        case Scalar => Try(DravivoValue(buffer.get())).toEither
        case Multidimensional =>
          Try {
            val array = buffer.array()
            attributeType match {
              case PrimitiveType.Binary => DravivoValue(TensorConverter.toInputStream(array)(LongTensorConverter))
              case PrimitiveType.String => DravivoValue(TensorConverter.toBase64(array)(LongTensorConverter))
              case other                => throw new UnsupportedOperationException(s"Multidimensional $other is not supported.")
            }
          }.toEither
      }

    /**
     * Same scheme for single-precision floats, using FloatTensorConverter.
     */
    private def toDravivoValue(
        shapeType: ShapeType,
        buffer: FloatBuffer,
        attributeType: PrimitiveType
    ): Either[Throwable, DravivoValue] =
      shapeType match {
        case Scalar => Try(DravivoValue(buffer.get())).toEither
        case Multidimensional =>
          Try {
            val array = buffer.array()
            attributeType match {
              case PrimitiveType.Binary => DravivoValue(TensorConverter.toInputStream(array)(FloatTensorConverter))
              case PrimitiveType.String => DravivoValue(TensorConverter.toBase64(array)(FloatTensorConverter))
              case other                => throw new UnsupportedOperationException(s"Multidimensional $other is not supported.")
            }
          }.toEither
      }

    /**
     * Same scheme for double-precision values, using DoubleTensorConverter.
     */
    private def toDravivoValue(
        shapeType: ShapeType,
        buffer: DoubleBuffer,
        attributeType: PrimitiveType
    ): Either[Throwable, DravivoValue] =
      shapeType match {
        case Scalar => Try(DravivoValue(buffer.get())).toEither
        case Multidimensional =>
          Try {
            val array = buffer.array()
            attributeType match {
              case PrimitiveType.Binary => DravivoValue(TensorConverter.toInputStream(array)(DoubleTensorConverter))
              case PrimitiveType.String => DravivoValue(TensorConverter.toBase64(array)(DoubleTensorConverter))
              case other                => throw new UnsupportedOperationException(s"Multidimensional $other is not supported.")
            }
          }.toEither
      }
  }

  /**
   * Adds toOnnxTensor to DravivoValue; every tensor it returns comes from a TensorUtils factory
   * given the shape unchanged.
   */
  implicit class DravivoValueExtension(mxValue: DravivoValue) {

    def toOnnxTensor(tensorType: OnnxJavaType, shape: Array[Long] = Array.empty)(implicit
        env: OrtEnvironment
    ): Either[Throwable, OnnxTensor] =
      // At most eight dimensions are accepted: a nine-element shape returns Left with
      // IllegalArgumentException before the value is inspected.
      if (shape.length > 8) {
        Left(new IllegalArgumentException(s"Unsupported $tensorType scalar shape: [${shape.mkString(",")}]"))
      } else {
        mxValue match {
          // Booleans ignore tensorType and always produce a boolean tensor.
          case v: BooleanValue => TensorUtils.createBooleanTensor(v.value, shape)
          case v: StringValue =>
            val value = v.value
            // A string becomes a string tensor only for STRING; any other tensorType passes the
            // string text to createMultidimensionalTensor with that type.
            if (tensorType.equals(OnnxJavaType.STRING)) TensorUtils.createStringTensor(value, shape)
            else TensorUtils.createMultidimensionalTensor(value, tensorType, shape)
          case v: LongValue =>
            val value = v.value
            tensorType match {
              // Long values are narrowed by Scala truncation, so 300L becomes byte 44 and 70000L
              // becomes short 4464.
              case OnnxJavaType.INT8  => TensorUtils.createByteTensor(value.toByte, shape)
              case OnnxJavaType.INT16 => TensorUtils.createShortTensor(value.toShort, shape)
              case OnnxJavaType.INT32 => TensorUtils.createIntTensor(value.toInt, shape)
              case OnnxJavaType.INT64 => TensorUtils.createLongTensor(value, shape)
              // Floating-point or other types requested for a LongValue return Left; no cross-kind
              // conversion is tried.
              case _ =>
                Left(
                  new UnsupportedOperationException(s"Unsupported DravivoValue $tensorType")
                )
            }
          case v: DecimalValue =>
            val value = v.value
            tensorType match {
              // Decimals convert only to FLOAT or DOUBLE via floatValue or doubleValue; integer
              // tensor types return Left.
              case OnnxJavaType.FLOAT  => TensorUtils.createFloatTensor(value.floatValue(), shape)
              case OnnxJavaType.DOUBLE => TensorUtils.createDoubleTensor(value.doubleValue(), shape)
              case _ =>
                Left(
                  new UnsupportedOperationException(s"Unsupported DravivoValue $tensorType")
                )
            }
          // Binary payloads go to createMultidimensionalTensor with the requested type, the same
          // factory used for non-STRING strings.
          case v: BinaryValue => TensorUtils.createMultidimensionalTensor(v.value, tensorType, shape)
          // Any other DravivoValue subtype yields Left rather than throwing.
          case other =>
            Left(new UnsupportedOperationException(s"Unsupported DravivoValue $other"))
        }
      }
  }
}
