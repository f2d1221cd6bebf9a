/*
 * Reads an image file's headers with metadata-extractor and reduces them to a detected type name,
 * an optional EXIF orientation and optional pixel dimensions. read takes the detected type name
 * from the file-type directory and looks it up in a private map of per-format extractors. The
 * chosen extractor then fills in orientation and width and height from the parsed Metadata.
 */
package com.dravivo.filedocumentprocessor.internal

import com.drew.imaging.{FileType, ImageMetadataReader}
import com.drew.metadata.Metadata
import com.drew.metadata.exif.{ExifDirectoryBase, ExifIFD0Directory}
import com.drew.metadata.file.FileTypeDirectory
import com.drew.metadata.gif.GifImageDirectory
import com.drew.metadata.jpeg.JpegDirectory
import com.drew.metadata.png.PngDirectory

import java.io.File
import scala.util.Try

case class ImageMetadata(
  fileType: String,
  orientationAction: Option[OrientationAction],
  dimension: Option[Dimension]
)

object ImageMetadata {

  def read(imgFile: File): Option[ImageMetadata] =
    // A failure while parsing the file becomes None, as does a missing file-type directory or type
    // name; Option guards the Java nulls.
    Try(ImageMetadataReader.readMetadata(imgFile)).toOption.flatMap { metadata =>
      Option(metadata.getFirstDirectoryOfType(classOf[FileTypeDirectory])).flatMap { fileTypeDir =>
        Option(fileTypeDir.getString(FileTypeDirectory.TAG_DETECTED_FILE_TYPE_NAME)).flatMap { fileType =>
          // Types outside the map, such as BMP, give None instead of a partial ImageMetadata.
          ImgMetadataExtractor(fileType).map { extractor =>
            extractor(metadata)
          }
        }
      }
    }

  private type ImgMetadataExtractor = Metadata => ImageMetadata

  private object ImgMetadataExtractor {

    private val SupportedTypes: Map[String, ImgMetadataExtractor] = Map(
      FileType.Jpeg.getName -> extractJpegMetadata,
      FileType.Png.getName -> extractPngMetadata,
      FileType.Gif.getName -> extractGifMetadata
    )

    /**
     * Lookup is an exact string match against FileType names.
     */
    def apply(fileType: String): Option[ImgMetadataExtractor] = SupportedTypes.get(fileType)

    private def extractExifOrientationAction(metadata: Metadata): Option[OrientationAction] =
      Option(metadata.getFirstDirectoryOfType(classOf[ExifIFD0Directory]))
        .flatMap { exifDir =>
          // The orientation tag is optional even when the IFD0 directory exists.
          Option(exifDir.getInteger(ExifDirectoryBase.TAG_ORIENTATION)).map(tag => OrientationAction(tag.intValue))
        }

    private def extractJpegMetadata(metadata: Metadata): ImageMetadata =
      ImageMetadata(
        FileType.Jpeg.getName,
        extractExifOrientationAction(metadata),
        Option(metadata.getFirstDirectoryOfType(classOf[JpegDirectory]))
          .map { dir =>
            Dimension(dir.getImageWidth, dir.getImageHeight)
          }
      )

    private def extractPngMetadata(metadata: Metadata): ImageMetadata =
      ImageMetadata(
        FileType.Png.getName,
        extractExifOrientationAction(metadata),
        Option(metadata.getFirstDirectoryOfType(classOf[PngDirectory]))
          .map { dir =>
            // PNG width and height are read from the IHDR-derived directory tags.
            Dimension(dir.getInt(PngDirectory.TAG_IMAGE_WIDTH), dir.getInt(PngDirectory.TAG_IMAGE_HEIGHT))
          }
      )

    private def extractGifMetadata(metadata: Metadata): ImageMetadata =
      ImageMetadata(
        FileType.Gif.getName,
        None,
        Option(metadata.getFirstDirectoryOfType(classOf[GifImageDirectory]))
          .map { dir =>
            Dimension(dir.getInt(GifImageDirectory.TAG_WIDTH), dir.getInt(GifImageDirectory.TAG_HEIGHT))
          }
      )

  }

}
