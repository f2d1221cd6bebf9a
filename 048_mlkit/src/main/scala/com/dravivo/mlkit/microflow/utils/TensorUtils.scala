/*
 * Builds ONNX Runtime tensors from Scala values, always returning Either so that bad input and
 * library exceptions become a Left instead of being thrown. Single scalars come in three forms:
 * booleans become nested arrays whose depth sets the shape, strings pass their shape explicitly,
 * and numbers are wrapped in one-element NIO buffers. Multi-element tensors are decoded from
 * base64 text or read from an InputStream. The TensorConverter instance is chosen by OnnxJavaType,
 * and the decoded array is wrapped in the matching buffer. Each method needs an OrtEnvironment in
 * implicit scope.
 */
package com.dravivo.mlkit.microflow.utils

import ai.onnxruntime.{OnnxJavaType, OnnxTensor, OrtEnvironment}
import com.dravivo.mlkit.microflow.actions.converter.TensorConverter._

import java.io.InputStream
import java.nio._
import scala.util.Try

object TensorUtils {

  /**
   * The boolean tensor gets its shape from the nesting of the array, not from the shape argument.
   * For example, [1,1] becomes Array(Array(value)), a tensor of rank 2.
   */
  def createBooleanTensor(value: Boolean, shape: Array[Long])(implicit env: OrtEnvironment): Either[Throwable, OnnxTensor] = {
    // Nest the value as deep as the shape's rank; only all-ones shapes up to rank 8 are supported
    val shapedValue: Array[_] = shape match {
      case Array(1)             => Array(value)
      case Array(1, 1)          => Array(Array(value))
      case Array(1, 1, 1)       => Array(Array(Array(value)))
      case Array(1, 1, 1, 1)    => Array(Array(Array(Array(value))))
      case Array(1, 1, 1, 1, 1) => Array(Array(Array(Array(Array(value)))))
      case Array(1, 1, 1, 1, 1, 1) =>
        Array(Array(Array(Array(Array(Array(value))))))
      case Array(1, 1, 1, 1, 1, 1, 1) =>
        Array(Array(Array(Array(Array(Array(Array(value)))))))
      case Array(1, 1, 1, 1, 1, 1, 1, 1) =>
        Array(Array(Array(Array(Array(Array(Array(Array(value))))))))
      // Any shape not listed above, such as [2] or an all-ones shape of rank 9, gives an empty
      // array, which the check below turns into a Left.
      case _ => Array()
    }
    // An empty shape is reported on its own because a scalar of rank 0 cannot be written as a
    // nested array here.
    if (shape.isEmpty) {
      Left(new IllegalArgumentException(s"Unsupported ${OnnxJavaType.BOOL} scalar shape: []"))
    } else if (shapedValue.isEmpty || !shape.forall(_ == 1L)) {
      Left(new IllegalArgumentException(s"Unsupported ${OnnxJavaType.BOOL} scalar shape: [${shape.mkString(",")}]"))
    } else {
      // Try also catches failures inside createTensor itself and returns them as a Left.
      Try(OnnxTensor.createTensor(env, shapedValue)).toEither
    }
  }

  /**
   * A string tensor accepts an all-ones shape of any rank because the shape is passed straight to
   * createTensor with one element. For example, [1,1,1] gives a rank-3 tensor that holds one
   * string.
   */
  def createStringTensor(value: String, shape: Array[Long])(implicit env: OrtEnvironment): Either[Throwable, OnnxTensor] =
    if (shape.isEmpty) {
      Left(new IllegalArgumentException(s"Unsupported ${OnnxJavaType.STRING} scalar shape: []"))
    } else if (!shape.forall(_ == 1L)) {
      Left(new IllegalArgumentException(s"Unsupported ${OnnxJavaType.STRING} scalar shape: [${shape.mkString(",")}]"))
    } else {
      Try(OnnxTensor.createTensor(env, Array(value), shape)).toEither
    }

  /**
   * The numeric creators below do not check the shape themselves. The shape goes to the library
   * with a buffer of one element, and any exception it throws becomes a Left.
   */
  def createByteTensor(value: Byte, shape: Array[Long])(implicit env: OrtEnvironment): Either[Throwable, OnnxTensor] =
    Try(OnnxTensor.createTensor(env, ByteBuffer.wrap(Array(value)), shape)).toEither

  def createShortTensor(value: Short, shape: Array[Long])(implicit env: OrtEnvironment): Either[Throwable, OnnxTensor] =
    Try(OnnxTensor.createTensor(env, ShortBuffer.wrap(Array(value)), shape)).toEither

  def createIntTensor(value: Int, shape: Array[Long])(implicit env: OrtEnvironment): Either[Throwable, OnnxTensor] =
    Try(OnnxTensor.createTensor(env, IntBuffer.wrap(Array(value)), shape)).toEither

  def createLongTensor(value: Long, shape: Array[Long])(implicit env: OrtEnvironment): Either[Throwable, OnnxTensor] =
    Try(OnnxTensor.createTensor(env, LongBuffer.wrap(Array(value)), shape)).toEither

  def createFloatTensor(value: Float, shape: Array[Long])(implicit env: OrtEnvironment): Either[Throwable, OnnxTensor] =
    Try(OnnxTensor.createTensor(env, FloatBuffer.wrap(Array(value)), shape)).toEither

  def createDoubleTensor(value: Double, shape: Array[Long])(implicit env: OrtEnvironment): Either[Throwable, OnnxTensor] =
    Try(OnnxTensor.createTensor(env, DoubleBuffer.wrap(Array(value)), shape)).toEither

  /**
   * The decode step and tensor creation sit inside the same Try, so a bad base64 string, a
   * converter failure or a shape mismatch all come back as a Left.
   */
  def createMultidimensionalTensor(base64String: String, tensorType: OnnxJavaType, tensorShape: Array[Long])(implicit env: OrtEnvironment): Either[Throwable, OnnxTensor] = Try {
    tensorType match {
      // BOOL reuses the byte converter but passes OnnxJavaType.BOOL explicitly. Without that, a
      // ByteBuffer would give an INT8 tensor.
      case OnnxJavaType.BOOL =>
        val tensorData   = fromBase64(base64String)(ByteTensorConverter)
        val tensorBuffer = ByteBuffer.wrap(tensorData)
        OnnxTensor.createTensor(env, tensorBuffer, tensorShape, OnnxJavaType.BOOL)

      // INT8 uses the same byte decoding as BOOL but leaves the type to be inferred from the
      // ByteBuffer.
      case OnnxJavaType.INT8 =>
        val tensorData   = fromBase64(base64String)(ByteTensorConverter)
        val tensorBuffer = ByteBuffer.wrap(tensorData)
        OnnxTensor.createTensor(env, tensorBuffer, tensorShape)

      case OnnxJavaType.INT16 =>
        val tensorData   = fromBase64(base64String)(ShortTensorConverter)
        val tensorBuffer = ShortBuffer.wrap(tensorData)
        OnnxTensor.createTensor(env, tensorBuffer, tensorShape)

      case OnnxJavaType.INT32 =>
        val tensorData   = fromBase64(base64String)(IntTensorConverter)
        val tensorBuffer = IntBuffer.wrap(tensorData)
        OnnxTensor.createTensor(env, tensorBuffer, tensorShape)

      case OnnxJavaType.INT64 =>
        val tensorData   = fromBase64(base64String)(LongTensorConverter)
        val tensorBuffer = LongBuffer.wrap(tensorData)
        OnnxTensor.createTensor(env, tensorBuffer, tensorShape)

      case OnnxJavaType.FLOAT =>
        val tensorData   = fromBase64(base64String)(FloatTensorConverter)
        val tensorBuffer = FloatBuffer.wrap(tensorData)
        OnnxTensor.createTensor(env, tensorBuffer, tensorShape)

      case OnnxJavaType.DOUBLE =>
        val tensorData   = fromBase64(base64String)(DoubleTensorConverter)
        val tensorBuffer = DoubleBuffer.wrap(tensorData)
        OnnxTensor.createTensor(env, tensorBuffer, tensorShape)

      // Types with no case here, STRING among them, throw inside the Try and so come back as a
      // Left.
      case _ => throw new IllegalArgumentException(s"Unsupported tensor type: $tensorType")
    }
  }.toEither

  /**
   * This overload has the same type-to-converter mapping as the base64 one, but reads the raw data
   * from the stream through toArray.
   */
  def createMultidimensionalTensor(is: InputStream, tensorType: OnnxJavaType, tensorShape: Array[Long])(implicit env: OrtEnvironment): Either[Throwable, OnnxTensor] = Try {
    tensorType match {
      // As in the base64 overload, the BOOL type is set explicitly so that the bytes are read as
      // booleans.
      case OnnxJavaType.BOOL =>
        val tensorData   = toArray(is)(ByteTensorConverter)
        val tensorBuffer = ByteBuffer.wrap(tensorData)
        OnnxTensor.createTensor(env, tensorBuffer, tensorShape, OnnxJavaType.BOOL)

      case OnnxJavaType.INT8 =>
        val tensorData   = toArray(is)(ByteTensorConverter)
        val tensorBuffer = ByteBuffer.wrap(tensorData)
        OnnxTensor.createTensor(env, tensorBuffer, tensorShape)

      case OnnxJavaType.INT16 =>
        val tensorData   = toArray(is)(ShortTensorConverter)
        val tensorBuffer = ShortBuffer.wrap(tensorData)
        OnnxTensor.createTensor(env, tensorBuffer, tensorShape)

      case OnnxJavaType.INT32 =>
        val tensorData   = toArray(is)(IntTensorConverter)
        val tensorBuffer = IntBuffer.wrap(tensorData)
        OnnxTensor.createTensor(env, tensorBuffer, tensorShape)

      case OnnxJavaType.INT64 =>
        val tensorData   = toArray(is)(LongTensorConverter)
        val tensorBuffer = LongBuffer.wrap(tensorData)
        OnnxTensor.createTensor(env, tensorBuffer, tensorShape)

      case OnnxJavaType.FLOAT =>
        val tensorData   = toArray(is)(FloatTensorConverter)
        val tensorBuffer = FloatBuffer.wrap(tensorData)
        OnnxTensor.createTensor(env, tensorBuffer, tensorShape)

      case OnnxJavaType.DOUBLE =>
        val tensorData   = toArray(is)(DoubleTensorConverter)
        val tensorBuffer = DoubleBuffer.wrap(tensorData)
        OnnxTensor.createTensor(env, tensorBuffer, tensorShape)

      // This is the same fallback as the base64 overload; it is reached before anything is read
      // from the stream.
      case _ => throw new IllegalArgumentException(s"Unsupported tensor type: $tensorType")
    }
  }.toEither
}
