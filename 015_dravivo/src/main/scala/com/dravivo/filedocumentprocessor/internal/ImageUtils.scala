package com.dravivo.filedocumentprocessor.internal

import com.dravivo.filedocumentprocessor.internal.OrientationAction._
import com.dravivo.shared.util.MiscUtils.AnyValueOps
import com.dravivo.util.classloading.Runner.withContextClassLoader

import java.awt.geom.AffineTransform
import java.awt.image.{AffineTransformOp, BufferedImage, IndexColorModel}
import java.awt.{Color, RenderingHints}
import java.io.{File, InputStream, PipedInputStream, PipedOutputStream}
import java.security.{AccessController, PrivilegedAction}
import javax.imageio.{ImageIO, ImageTypeSpecifier}
import scala.concurrent.ExecutionContext.Implicits.global
import scala.concurrent.Future

object ImageUtils {

  /**
    * Adjusts image orientation, according to the supplied OrientationAction.
    *
    * @param image             buffered source image
    * @param orientationAction resolved action for the image's Exif Orientation tag
    * @return transformed image (or the same image if no transformation was actually required)
    */
  def adjustOrientation(image: BufferedImage, orientationAction: OrientationAction): BufferedImage = {
    if (orientationAction.requiresAdjustment) {
      val transform: AffineTransform =
        createTransform(orientationAction, image.getWidth, image.getHeight)
      val destinationImage = createDestinationImage(image, orientationAction)
      // Nearest neighbour never blends pixels, so indexed palette values stay valid. Quarter-turn
      // mappings also land exactly on pixel centres.
      val ops = new AffineTransformOp(transform, AffineTransformOp.TYPE_NEAREST_NEIGHBOR)
      ops.filter(image, destinationImage)
    } else {
      image
    }
  }

  /**
    * Creates affine transform instance.
    *
    * Affine transformation is a 2D geometric transformation, which preserves lines
    * and parallelisms (but not necessary lengths and angles).
    *
    * @param orientationAction resolved action for the image's Exif Orientation tag
    * @param width width of the source image
    * @param height height of the source image
    * @return AffineTransform instance (possibly incorporating several elementary transformations)
    */
  private def createTransform(orientationAction: OrientationAction,
                      width: Double,
                      height: Double): AffineTransform = {
    // Each translate, listed after the rotate or scale, is applied to the pixels first and pulls
    // the result back into the positive quadrant. For TAG_2 with width 100, x=0 maps to 0-100=-100
    // and then, mirrored, to 100. Unknown actions keep the identity transform.
    val t = new AffineTransform

    orientationAction match {
      case TAG_2_MirrorH =>
        t.scale(-1.0, 1.0)
        t.translate(-width, 0.0)
      case TAG_3_Rotate180 =>
        t.rotate(Math.toRadians(180))
        t.translate(-width, -height)
      case TAG_4_MirrorV =>
        t.scale(1.0, -1.0)
        t.translate(0.0, -height)
      // This case needs no translate: rotating (x,y) by 90 gives (-y,x), and mirroring gives
      // (y,x), which is a transpose that already stays within bounds.
      case TAG_5_MirrorHRotate90 =>
        // concatenating affine transforms is a non-commutative operation:
        // the last transform specified is applied to original image first
        t.scale(-1.0, 1.0)
        t.rotate(Math.toRadians(90))
      case TAG_6_Rotate90 =>
        t.rotate(Math.toRadians(90))
        // (x,y) becomes (x,y-h) and, rotated, (h-y,x), so the result is h wide and w tall. This is
        // why swapDimensions has to agree with these cases.
        t.translate(0.0, -height)
      case TAG_7_MirrorHRotateMinus90 =>
        t.scale(-1.0, 1.0)
        t.rotate(Math.toRadians(-90))
        t.translate(-width, -height)
      case TAG_8_Rotate270 =>
        t.rotate(Math.toRadians(270))
        t.translate(-width, 0.0)
      case _ =>
    }

    t
  }

  /**
    * Creates new BufferedImage instance for storing result of the image transformation.
    * If source has IndexColorModel instance, it will be copied to the destination image.
    *
    * @param sourceImage buffered source image
    * @param orientationAction resolved action for the image's Exif Orientation tag
    */
  private def createDestinationImage(sourceImage: BufferedImage,
                             orientationAction: OrientationAction): BufferedImage = {
    val colorModel = sourceImage.getColorModel.asOptionOf[IndexColorModel]

    (orientationAction.swapDimensions, colorModel) match {
      case (false, Some(cm)) =>
        new BufferedImage(sourceImage.getWidth, sourceImage.getHeight, sourceImage.getType, cm)

      case (true, Some(cm)) =>
        new BufferedImage(sourceImage.getHeight, sourceImage.getWidth, sourceImage.getType, cm)

      case (false, None) =>
        new BufferedImage(sourceImage.getWidth, sourceImage.getHeight, sourceImage.getType)

      case (true, None) =>
        new BufferedImage(sourceImage.getHeight, sourceImage.getWidth, sourceImage.getType)
    }
  }

  def toInputStream(image: BufferedImage, imgFormat: String): InputStream = {
    // the image is encoded asynchronously into a pipe, whose reading end is returned
    def toStreamCore: PrivilegedAction[InputStream] = () => {
      if (!ImageIO.getImageWriters(ImageTypeSpecifier.createFromRenderedImage(image), imgFormat).hasNext) {
        throw new IllegalArgumentException(s"No image writer available for format $imgFormat")
      }
      val inputStream  = new PipedInputStream
      val outputStream = new PipedOutputStream(inputStream)
      // The encoding runs on another thread because a single thread that both writes and reads a
      // pipe blocks once its buffer fills. Closing the output end gives the reader end-of-stream.
      Future {
        try ImageIO.write(image, imgFormat, outputStream)
        finally outputStream.close()
      }
      inputStream
    }

    AccessController.doPrivileged(toStreamCore)
  }

  def readImage(imgFile: File): Option[BufferedImage] = {
    def readCore: PrivilegedAction[Option[BufferedImage]] =
      () => Option(ImageIO.read(imgFile))

    withContextClassLoader[Option[BufferedImage]](getClass.getClassLoader,
      () => AccessController.doPrivileged(readCore))
  }

  def resizeToStream(image: BufferedImage,
                     thumbnailDimension: Dimension,
                     streamEncodingFormat: String = "jpg"): InputStream = {

    val (width, height) = calculateResizedThumbnailDimensions(thumbnailDimension, new Dimension(image.getWidth, image.getHeight))

    val thumbnail = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
    val graphics2D = thumbnail.createGraphics
    // The white fill shows through transparent source areas, since the RGB target has no alpha.
    graphics2D.setColor(Color.WHITE)
    graphics2D.fillRect(0, 0, width, height)
    graphics2D.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR)
    graphics2D.drawImage(image, 0, 0, width, height, null)
    graphics2D.dispose()

    toInputStream(thumbnail, streamEncodingFormat)
  }

  private def calculateResizedThumbnailDimensions(thumbDimension: Dimension,
                                          imgDimension: Dimension): (Int, Int) = {
    if (thumbDimension.width < 0 || thumbDimension.height < 0) {
      throw new IllegalArgumentException(
        s"Expected thumbnail dimensions to be non-negative, but got (${thumbDimension.width}, ${thumbDimension.height})"
      )
    }

    val aspectRatioImage = imgDimension.width.toDouble / imgDimension.height
    val aspectRatioThumbnail = thumbDimension.width.toDouble / thumbDimension.height

    // Fits inside the box and keeps the aspect ratio. An image of 400x200 (2.0) in a 100x100 box
    // (1.0) gives 100x50; a box side of 0 leaves the other side to bound the image. Values are
    // truncated, then raised to at least 1, because BufferedImage rejects zero sizes.
    val (w, h) = if (thumbDimension.height == 0 || (thumbDimension.width != 0 && aspectRatioImage >= aspectRatioThumbnail)) {
      // adjust height
      (thumbDimension.width.toDouble, 1 / aspectRatioImage * thumbDimension.width)
    } else {
      // adjust width
      (aspectRatioImage * thumbDimension.height, thumbDimension.height.toDouble)
    }

    (Math.max(w.toInt, 1), Math.max(h.toInt, 1))
  }
}
