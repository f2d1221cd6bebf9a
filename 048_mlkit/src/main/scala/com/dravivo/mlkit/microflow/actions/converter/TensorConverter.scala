/*
 * Converts flat arrays of strings, booleans and numbers to and from byte streams and Base64 text,
 * and flattens nested arrays into one flat array. TensorConverter is a type class with one
 * implicit object per element type, and the facade methods here pick that instance from the
 * element type and delegate to it. Numbers are written as fixed-width big-endian values through
 * java.nio buffers, booleans as one byte each, and strings as UTF-8 text joined by the platform
 * line separator. Base64 always goes through the byte converter, so bytes are the shared format
 * between every element type and text.
 */
package com.dravivo.mlkit.microflow.actions.converter

import java.io.{ByteArrayInputStream, InputStream}
import java.nio._
import java.nio.charset.StandardCharsets
import java.util.Base64

import com.google.common.io.ByteStreams

object TensorConverter {
  /**
   * An array whose elements may themselves be arrays, nested to any depth.
   */
  type Tensor = Array[_]

  def flatten[T: TensorConverter](tensor: Tensor): Array[T] =
    implicitly[TensorConverter[T]].flatten(tensor)

  def toArray[T: TensorConverter](is: InputStream): Array[T] =
    implicitly[TensorConverter[T]].toArray(is)

  def toInputStream[T: TensorConverter](array: Array[T]): InputStream =
    implicitly[TensorConverter[T]].toInputStream(array)

  /**
   * Input that is not valid Base64 makes the decoder throw IllegalArgumentException before any
   * element conversion runs.
   */
  def fromBase64[T: TensorConverter](binaryString: String): Array[T] = {
    val decodedBytes = Base64.getDecoder.decode(binaryString)
    val actualIs     = ByteTensorConverter.toInputStream(decodedBytes)
    TensorConverter.toArray(actualIs)
  }

  /**
   * Base64 output is ASCII, so the charset that new String picks does not change the result.
   */
  def toBase64[T: TensorConverter](array: Array[T]): String = {
    val is           = TensorConverter.toInputStream(array)
    val bytes        = ByteTensorConverter.toArray(is)
    val encodedBytes = Base64.getEncoder.encode(bytes)
    new String(encodedBytes)
  }

  /**
    * Common trait for any Tensor data
    */
  sealed trait TensorConverter[T] {
    def flatten(tensor: Tensor): Array[T]

    def toArray(is: InputStream): Array[T]

    def toInputStream(array: Array[T]): InputStream

    /**
     * Reads the whole stream into memory; the wrapped buffer starts at position 0 with big-endian
     * order, which the numeric readers rely on.
     */
    def toByteBuffer(is: InputStream): ByteBuffer = {
      val bytes      = ByteStreams.toByteArray(is)
      val byteBuffer = ByteBuffer.wrap(bytes)
      byteBuffer
    }

    /**
     * Only the head element decides whether to descend, and each call removes one level by
     * concatenating the sub-arrays. For example, Array(Array(Array(1,2)),Array(Array(3))) becomes
     * Array(Array(1,2),Array(3)) and then Array(1,2,3). An empty array is returned unchanged,
     * which also keeps reduce from seeing an empty array.
     */
    def flattenTensor(tensor: Tensor): Array[_] = {
      if (tensor.isEmpty || !tensor.head.isInstanceOf[Array[_]]) {
        tensor
      } else {
        val reduced = tensor.asInstanceOf[Array[Array[_]]].reduce(_ ++ _)
        flattenTensor(reduced)
      }
    }
  }

  /**
    * Specific Implementations
    */
  implicit object StringTensorConverter extends TensorConverter[String] {
    /**
     * An element that is not a String throws ClassCastException here.
     */
    override def flatten(tensor: Tensor): Array[String] = flattenTensor(tensor).map(_.asInstanceOf[String])

    override def toArray(is: InputStream): Array[String] = {
      val bytes = ByteStreams.toByteArray(is)
      bytes match {
        // Without this case, splitting the empty string would yield Array("") instead of an empty
        // array.
        case x if x.isEmpty => Array.empty[String]
        case _ => {
          // String.split drops trailing empty strings, so Array("a","") read back after
          // toInputStream gives Array("a").
          new String(bytes, StandardCharsets.UTF_8).split(System.lineSeparator())
        }
      }
    }

    override def toInputStream(array: Array[String]): InputStream = {
      val joinedString = array.mkString(System.lineSeparator())

      new ByteArrayInputStream(joinedString.getBytes(StandardCharsets.UTF_8))
    }
  }

  implicit object BooleanTensorConverter extends TensorConverter[Boolean] {
    override def flatten(tensor: Tensor): Array[Boolean] = flattenTensor(tensor).map(_.asInstanceOf[Boolean])

    override def toArray(is: InputStream): Array[Boolean] =
      // Only the byte value 1 maps to true; every other byte, including 2, gives false.
      ByteTensorConverter.toArray(is).map(_ == 1)

    override def toInputStream(array: Array[Boolean]): InputStream = {
      val byteBuffer = toByteBuffer(array)

      ByteTensorConverter.toInputStream(byteBuffer.array())
    }

    private def toByteBuffer(array: Array[Boolean]): ByteBuffer = {
      // Writes 1 for true and 0 for false, the values toArray expects.
      val bytes: Array[Byte] = array.map(x => if (x) 1.toByte else 0.toByte)

      ByteBuffer.wrap(bytes)
    }
  }

  implicit object ByteTensorConverter extends TensorConverter[Byte] {
    override def flatten(tensor: Tensor): Array[Byte] = flattenTensor(tensor).map(_.asInstanceOf[Byte])

    /**
     * Reads until the end of the stream, so the caller must pass a stream that ends.
     */
    override def toArray(is: InputStream): Array[Byte] = ByteStreams.toByteArray(is)

    override def toInputStream(array: Array[Byte]): InputStream = new ByteArrayInputStream(array)
  }

  implicit object ShortTensorConverter extends TensorConverter[Short] {
    override def flatten(tensor: Tensor): Array[Short] = flattenTensor(tensor).map(_.asInstanceOf[Short])

    override def toArray(is: InputStream): Array[Short] = {
      val byteBuffer  = toByteBuffer(is)
      // Two bytes per value, so 6 bytes give 3 shorts. With an odd byte count the last getShort
      // finds one byte left and throws BufferUnderflowException.
      val shortBuffer = ShortBuffer.allocate(byteBuffer.array().length / 2)
      while (byteBuffer.hasRemaining) shortBuffer.put(byteBuffer.getShort)

      shortBuffer.array()
    }

    override def toInputStream(array: Array[Short]): InputStream = {
      // Allocated to the exact size, so array() returns only the written bytes.
      val byteBuffer = ByteBuffer.allocate(2 * array.length)
      array.foreach(byteBuffer.putShort)

      new ByteArrayInputStream(byteBuffer.array())
    }
  }

  implicit object IntTensorConverter extends TensorConverter[Int] {
    override def flatten(tensor: Tensor): Array[Int] = flattenTensor(tensor).map(_.asInstanceOf[Int])

    override def toArray(is: InputStream): Array[Int] = {
      val byteBuffer = toByteBuffer(is)
      // Four bytes per value, so 8 bytes give 2 ints; a count that is not a multiple of 4 ends in
      // BufferUnderflowException.
      val intBuffer  = IntBuffer.allocate(byteBuffer.array().length / 4)
      while (byteBuffer.hasRemaining) intBuffer.put(byteBuffer.getInt)

      intBuffer.array()
    }

    override def toInputStream(array: Array[Int]): InputStream = {
      val byteBuffer = ByteBuffer.allocate(4 * array.length)
      array.foreach(byteBuffer.putInt)

      new ByteArrayInputStream(byteBuffer.array())
    }
  }

  implicit object LongTensorConverter extends TensorConverter[Long] {
    override def flatten(tensor: Tensor): Array[Long] = flattenTensor(tensor).map(_.asInstanceOf[Long])

    override def toArray(is: InputStream): Array[Long] = {
      val byteBuffer = toByteBuffer(is)
      // Eight bytes per value, so 16 bytes give 2 longs.
      val longBuffer = LongBuffer.allocate(byteBuffer.array().length / 8)
      while (byteBuffer.hasRemaining) longBuffer.put(byteBuffer.getLong)

      longBuffer.array()
    }

    override def toInputStream(array: Array[Long]): InputStream = {
      val byteBuffer = ByteBuffer.allocate(8 * array.length)
      array.foreach(byteBuffer.putLong)

      new ByteArrayInputStream(byteBuffer.array())
    }
  }

  implicit object FloatTensorConverter extends TensorConverter[Float] {
    override def flatten(tensor: Tensor): Array[Float] = flattenTensor(tensor).map(_.asInstanceOf[Float])

    override def toArray(is: InputStream): Array[Float] = {
      val byteBuffer  = toByteBuffer(is)
      // Four bytes per value, read with the same big-endian order putFloat uses below.
      val floatBuffer = FloatBuffer.allocate(byteBuffer.array().length / 4)
      while (byteBuffer.hasRemaining) floatBuffer.put(byteBuffer.getFloat)

      floatBuffer.array()
    }

    override def toInputStream(array: Array[Float]): InputStream = {
      val byteBuffer = ByteBuffer.allocate(4 * array.length)
      array.foreach(byteBuffer.putFloat)

      new ByteArrayInputStream(byteBuffer.array())
    }
  }

  implicit object DoubleTensorConverter extends TensorConverter[Double] {
    override def flatten(tensor: Tensor): Array[Double] = flattenTensor(tensor).map(_.asInstanceOf[Double])

    override def toArray(is: InputStream): Array[Double] = {
      val byteBuffer   = toByteBuffer(is)
      // Eight bytes per value, so 24 bytes give 3 doubles.
      val doubleBuffer = DoubleBuffer.allocate(byteBuffer.array().length / 8)
      while (byteBuffer.hasRemaining) doubleBuffer.put(byteBuffer.getDouble)

      doubleBuffer.array()
    }

    override def toInputStream(array: Array[Double]): InputStream = {
      // Eight bytes per double, matching the divisor toArray uses above.
      val byteBuffer = ByteBuffer.allocate(8 * array.length)
      array.foreach(byteBuffer.putDouble)

      new ByteArrayInputStream(byteBuffer.array())
    }
  }
}
