/*
 * Reads an image file's metadata and, when its EXIF orientation is anything other than the upright
 * value 1, redraws the already-decoded image through a matching affine transform and overwrites
 * the file with the corrected pixels. rotate drives the flow: readImageInformation collects
 * orientation, dimensions and the detected file type, getExifTransformation turns the orientation
 * into a matrix, and the filtered result is copied onto a white RGB canvas and encoded back in the
 * file's own format. If the metadata cannot be read or the type is not JPEG, PNG or GIF, the input
 * image is returned and the file is left alone.
 */
package com.dravivo.filedocumentprocessor.internal

import java.io.BufferedOutputStream
import java.io.File
import java.io.OutputStream
import java.nio.file.Files
import java.security.{AccessController, PrivilegedExceptionAction}
import javax.imageio.ImageIO
import java.awt.geom.AffineTransform
import java.awt.image.{AffineTransformOp, BufferedImage, ColorModel}
import java.awt.{Color, RenderingHints}

import com.drew.imaging.{FileType, ImageMetadataReader}
import com.drew.metadata.file.FileTypeDirectory
import com.drew.metadata.gif.GifImageDirectory
import com.drew.metadata.jpeg.JpegDirectory
import com.drew.metadata.png.PngDirectory
import com.drew.metadata.{Metadata, MetadataException}
import com.drew.metadata.exif.{ExifDirectoryBase, ExifIFD0Directory}
import com.dravivo.core.internal.ICore

object ImageRotator {

  /**
   * Matched against the detected file-type name; any other type makes readImageInformation yield
   * null, which disables rotation.
   */
  val supportedImageTypes = Set(FileType.Jpeg.getName, FileType.Png.getName, FileType.Gif.getName)

  case class ImageInformation(orientation: Int, width: Int, height: Int, fileType: String)

  def rotate(core: ICore, image: BufferedImage, imageFile: File): BufferedImage = {
    val imageInfo = readImageInformation(core, imageFile)

    // A null result or orientation 1 returns the caller's image object itself, with no file write.
    if (imageInfo != null && imageInfo.orientation != 1) {
      val t = getExifTransformation(core, imageInfo)
      val op = new AffineTransformOp(t, AffineTransformOp.TYPE_BICUBIC)

      //create destination image
      val colorModel: ColorModel =
        // Grayscale sources keep their own color model; for every other type null is passed,
        // leaving the model choice to the op.
        if (image.getType == BufferedImage.TYPE_BYTE_GRAY)
          image.getColorModel
        else
          null

      val destinationImage: BufferedImage = op.createCompatibleDestImage(
        image, colorModel)

      val g = destinationImage.createGraphics
      g.setBackground(Color.WHITE)
      g.clearRect(0, 0, destinationImage.getWidth, destinationImage.getHeight)
      g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR)

      val fixedImage = op.filter(image, destinationImage)

      // Files.newOutputStream truncates the file here, before encoding starts, so a failure in
      // ImageIO.write leaves the file empty or partial.
      val fileOutputStream = AccessController.doPrivileged(openFileOutputStream(imageFile))
      val out = new BufferedOutputStream(fileOutputStream)

      try {
        // Copying into TYPE_INT_RGB drops any alpha channel, so transparent areas become the white
        // fill; this copy, not fixedImage, is both written and returned.
        val rotatedImage = new BufferedImage(destinationImage.getWidth, destinationImage.getHeight, BufferedImage.TYPE_INT_RGB)
        val g2 = rotatedImage.createGraphics
        g2.setColor(Color.white)
        g2.fillRect(0, 0, destinationImage.getWidth, destinationImage.getHeight)
        g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR)
        g2.drawImage(fixedImage, 0, 0, destinationImage.getWidth, destinationImage.getHeight, null)
        // fileType was lowercased when read, e.g. "jpeg", "png" or "gif", and serves as the
        // ImageIO format name.
        ImageIO.write(rotatedImage, imageInfo.fileType, out)

        rotatedImage
      } finally out.close()
    } else image
  }

  private def openFileOutputStream(file: File): PrivilegedExceptionAction[OutputStream] =
    new PrivilegedExceptionAction[OutputStream]() {
      def run: OutputStream = {
        Files.newOutputStream(file.toPath)
      }
    }

  private def readImageInformation(core: ICore, imageFile: File) = {
    var metadata: Metadata = null
    try
      // A parse failure is swallowed, leaving metadata null so the method returns null.
      metadata = ImageMetadataReader.readMetadata(imageFile)
    catch {
      case ipe: com.drew.imaging.ImageProcessingException =>
    }
    var information: ImageInformation = null
    if (metadata != null) {
      val exifDirectory = metadata.getFirstDirectoryOfType(classOf[ExifIFD0Directory])
      information =
        Option(metadata.getFirstDirectoryOfType(classOf[FileTypeDirectory]))
          .map(_.getString(FileTypeDirectory.TAG_DETECTED_FILE_TYPE_NAME))
          .filter(supportedImageTypes.contains)
          .map { fileType =>
              val (width, height) = imageDimensions(metadata, fileType)
              // Defaults to 1, meaning no change, when there is no IFD0 directory, no orientation
              // tag, or the tag cannot be read as an int.
              val orientation =
                try {
                  if (exifDirectory != null && exifDirectory.containsTag(ExifDirectoryBase.TAG_ORIENTATION))
                    exifDirectory.getInt(ExifDirectoryBase.TAG_ORIENTATION)
                  else 1
                }
                catch {
                  case me: MetadataException =>
                    core.getLogger("Core").warn("Could not get orientation", me)
                    1
                }
              ImageInformation(orientation, width, height, fileType.toLowerCase)
          }
          .orNull
    }
    information
  }

  /**
   * Only the three supported names are handled; readImageInformation calls this only after
   * filtering by supportedImageTypes.
   */
  private def imageDimensions(metadata: Metadata, fileType: String): (Int, Int) =
    fileType match {
      case jpeg if jpeg == FileType.Jpeg.getName =>
        val jpegDirectory = metadata.getFirstDirectoryOfType(classOf[JpegDirectory])
        (jpegDirectory.getImageWidth, jpegDirectory.getImageHeight)
      case png if png == FileType.Png.getName =>
        val pngDirectory = metadata.getFirstDirectoryOfType(classOf[PngDirectory])
        (pngDirectory.getInt(PngDirectory.TAG_IMAGE_WIDTH), pngDirectory.getInt(PngDirectory.TAG_IMAGE_HEIGHT))
      case gif if gif == FileType.Gif.getName =>
        val gifDirectory = metadata.getFirstDirectoryOfType(classOf[GifImageDirectory])
        // tags 4 and 3 hold the image height and width
        (gifDirectory.getInt(3), gifDirectory.getInt(4))
    }

  /**
   * Width and height are the stored, unrotated dimensions. For orientation 6 with width 4000 and
   * height 3000, rotate then translate maps (x, y) to (3000 - y, x), so (0, 0) goes to (3000, 0)
   * and (4000, 3000) to (0, 4000), giving an upright 3000 by 4000 image.
   */
  private def getExifTransformation(core: ICore, info: ImageInformation): AffineTransform = {
    val t = new AffineTransform()
    info.orientation match {
      case 1 =>
      // Nothing
      case 2 => // Flip X
        t.scale(-1.0, 1.0)
        // Combined with the scale, x becomes width - x; with width 100, column 0 lands at 100 and
        // column 100 at 0.
        t.translate(-info.width, 0)
      case 3 => // PI rotation
        t.translate(info.width, info.height)
        t.rotate(Math.PI)
      case 4 => // Flip Y
        t.scale(1.0, -1.0)
        t.translate(0, -info.height)
      case 5 => // - PI/2 and Flip X
        t.rotate(-Math.PI / 2)
        t.scale(-1.0, 1.0)
      case 6 => // PI/2 and height
        t.translate(info.height, 0)
        t.rotate(Math.PI / 2)
      case 7 => // 3 * PI/2 and Flip X
        t.scale(-1.0, 1.0)
        t.translate(-info.height, 0)
        t.translate(0, info.width)
        t.rotate(3 * Math.PI / 2)
      case 8 => // 3 * PI / 2
        t.translate(0, info.width)
        t.rotate(3 * Math.PI / 2)
      // Leaves the identity transform, so rotate still redraws the image unchanged and rewrites
      // the file.
      case orientation =>
        core.getLogger("Core").warn(f"Found unknown orientation '$orientation%s'")
    }
    t
  }
}
