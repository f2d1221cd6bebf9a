/*
 * Reads, writes and deletes the stored contents of file and image objects through a
 * StorageService, addressed by a key kept on each object and read back with parseKey. writeFile
 * stores a stream and deletes the old blob when configured. It then records the new key,
 * HasContents, Size and, where present, changedDate, while the store methods commit the object.
 * Images are first copied to a temporary file and decoded and rotated there. A JPEG thumbnail, a
 * System.Thumbnail linked through System.Thumbnail_Image, is created, replaced or deleted
 * depending on whether the image exceeds the requested bounds. Image reads may serve that
 * thumbnail and fall back to the image itself when none exists.
 */
package com.dravivo.filedocumentprocessor.internal;

import com.dravivo.basis.component.InternalCore;
import com.dravivo.basis.conf.MxRuntimeConfiguration;
import com.dravivo.basis.objectmanagement.DravivoObjectMember;
import com.dravivo.core.conf.Configuration;
import com.dravivo.core.objectmanagement.member.InvalidImageException;
import com.dravivo.filedocumentprocessor.FileDocumentProcessor;
import com.dravivo.logging.ILogNode;
import com.dravivo.storage.StorageService;
import com.dravivo.systemwideinterfaces.DravivoRuntimeException;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;
import com.dravivo.systemwideinterfaces.core.IDravivoObjectMember;
import com.dravivo.systemwideinterfaces.core.UserException;
import com.dravivo.util.classloading.Runner;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Date;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.commons.io.IOUtils;

import scala.compat.java8.OptionConverters;

public class FileDocumentProcessorImpl implements FileDocumentProcessor {

	private final StorageService fileStore;

	private final Configuration configuration;

	private final MxRuntimeConfiguration runtimeConfiguration;

	private final InternalCore core;

	public FileDocumentProcessorImpl(InternalCore core, Configuration configuration, StorageService fileStore,
			MxRuntimeConfiguration runtimeConfiguration) {
		this.core = core;
		this.fileStore = fileStore;
		this.configuration = configuration;
		this.runtimeConfiguration = runtimeConfiguration;
	}

	@Override
	public InputStream getFileDocument(IContext context, IDravivoObject fileDocument) {
		return fileStore.retrieve(parseKey(context, fileDocument));
	}

	@Override
	public InputStream getFileDocument(IContext context, IDravivoObject fileDocument, long offset,
			long length) {
		// Reads only the requested byte range of the stored contents.
		return fileStore.retrieve(parseKey(context, fileDocument), offset, length);
	}

	@Override
	public InputStream getImage(IContext context, IDravivoObject image, boolean useThumbnail) {
		IDravivoObject file = image;
		if (useThumbnail) {
			file = getThumbnailForImage(context, image);
			if (file == null) {
				return getFileDocument(context, image);
			}
		}
		return getFileDocument(context, file);
	}

	private IDravivoObject getThumbnailForImage(IContext context, IDravivoObject image) {
		IDravivoObject thumbnail = null;
		// For an image with id 42 the query is "//System.Thumbnail[System.Thumbnail_Image=42]".
		String query = String.format("//%s[%s=%s]", "System.Thumbnail", "System.Thumbnail_Image",
				Long.valueOf(image.getId().toLong()));
		List<IDravivoObject> thumbnails = core.retrieveXPathQuery(context.createSudoClone(), query);
		if (!thumbnails.isEmpty()) {
			// If several thumbnails match, only the first returned one is used.
			thumbnail = thumbnails.get(0);
		} else {
			ILogNode logger = core.getLogger("Core");
			if (logger.isDebugEnabled()) {
				logger.debug("FileDataStore:: Thumbnail not found for image " + image.getId());
			}
		}
		return thumbnail;
	}

	@Override
	public long getFileDocumentFileLength(IContext context, IDravivoObject fileDocument) {
		return fileStore.getContentLength(parseKey(context, fileDocument));
	}

	@Override
	public long getFileDocumentStoredSize(IContext context, IDravivoObject fileDocument) {
		return fileStore.getStoredSize(parseKey(context, fileDocument));
	}

	@Override
	public long getImageFileLength(IContext context, IDravivoObject fileDocument, boolean useThumbnail) {
		IDravivoObject thumbnail = fileDocument;
		if (useThumbnail) {
			thumbnail = getThumbnailForImage(context, fileDocument);
			if (thumbnail == null) {
				thumbnail = fileDocument;
			}
		}
		return getFileDocumentFileLength(context, thumbnail);
	}

	@Override
	public void storeFileDocument(IContext context, IDravivoObject fileDocument, InputStream contents) {
		// writeFile only sets attributes, so the commit is what persists the new key and size.
		writeFile(context, fileDocument, contents);
		core.commit(context, fileDocument);
	}

	@Override
	public void storeImage(IContext context, IDravivoObject image, InputStream contents, Integer maxWidth,
			Integer maxHeight) {
		File tempImgFile = copyImageToTempFile(contents);
		// The temporary file must exist before storeImageInternal, which reads it several times
		// and deletes it at the end.
		storeImageInternal(context, image, maxWidth, maxHeight, tempImgFile);
	}

	void storeImageInternal(IContext context, IDravivoObject imgObj, Integer maxWidth, Integer maxHeight,
			File tempImgFile) {
		try {
			// Decoding and rotation run with this class's loader as the context class loader. The
			// rotation also receives the temporary file.
			BufferedImage image = Runner.withContextClassLoader(this.getClass().getClassLoader(), () -> {
				BufferedImage result = checkImageValidity(context, (String) imgObj.getValue(context, "Name"),
						tempImgFile);
				return ImageRotator.rotate(core, result, tempImgFile);
			});

			// Stores the bytes of the temporary file as uploaded, while the thumbnail below is
			// drawn from the decoded and rotated image.
			writeImage(context, imgObj, tempImgFile);
			// maxWidth and maxHeight are unboxed to int here, so both must be non-null or a
			// NullPointerException is thrown.
			writeThumbnail(context, imgObj, image, maxWidth, maxHeight);
		} finally {
			// make sure temp file is always deleted
			AccessController.doPrivileged(deleteFile(tempImgFile));
		}
	}

	private PrivilegedAction<?> deleteFile(File tmpImgFile) {
		return (PrivilegedAction<Void>) () -> {
			tmpImgFile.delete();
			return null;
		};
	}

	@Override
	public void deleteFile(IContext context, IDravivoObject dravivoObject) {
		// The thumbnail lookup runs for any object, but the thumbnail is deleted only when the
		// object's type is an image type. Only stored contents are removed here; the object itself
		// is not deleted.
		IDravivoObject thumbnailObject = getThumbnailForImage(context, dravivoObject);
		if (core.isSubClassOf("System.Image", dravivoObject.getType()) && thumbnailObject != null) {
			core.delete(context.createSudoClone(), thumbnailObject);
		}

		if (runtimeConfiguration.performDeleteFromStorage()) {
			String fileDocumentKey = parseKey(context, dravivoObject);
			fileStore.delete(fileDocumentKey);
		}
	}

	private void writeImage(IContext context, IDravivoObject imageObject, File image) {
		try {
			try (InputStream in = AccessController.doPrivileged(openFileInputStream(image))) {
				writeFile(context, imageObject, in);
				core.commit(context, imageObject);
			}
		} catch (IOException | PrivilegedActionException e) {
			throw new DravivoRuntimeException(e);
		}
	}

	private void writeFile(IContext context, IDravivoObject fileObject, InputStream file) {
		((DravivoObjectMember<?>) fileObject.getMember(context, "Contents"))
				.setState(IDravivoObjectMember.MemberState.UNCHANGED);
		// The new contents are stored before the old key is deleted, so if storing fails the
		// previous contents remain in place.
		String newKey = fileStore.store(file);
		long storedSize = fileStore.getStoredSize(newKey);
		if (runtimeConfiguration.performDeleteFromStorage()) {
			String oldKey = parseKey(context, fileObject);
			// The old key is null when the object never had contents, and then nothing is deleted.
			if (oldKey != null) {
				fileStore.delete(oldKey);
			}
		}
		IContext sudoContext = context.createSudoClone();
		// The new key, flag and size are written through a sudo clone of the context.
		fileObject.setValue(sudoContext, "__UUID__", newKey);
		fileObject.setValue(sudoContext, "HasContents", true);
		fileObject.setValue(sudoContext, "Size", storedSize);

		if (fileObject.hasChangedDateAttribute()) {
			fileObject.setValue(sudoContext, "changedDate", new Date());
		}
	}

	protected String parseKey(IContext context, IDravivoObject fileObject) {
		// An empty Scala Option becomes null, which callers treat as "no stored contents".
		return (String) OptionConverters.toJava(FileDocumentUtil$.MODULE$.getKey(context, fileObject)).orElse(null);
	}

	private File copyImageToTempFile(InputStream contents) {
		try {
			// The file is created in the configured temp path. deleteOnExit is a fallback in case
			// the explicit delete in storeImageInternal does not run.
			File tempFile = AccessController.doPrivileged(createTempFile());
			try (OutputStream out = AccessController.doPrivileged(openFileOutputStream(tempFile))) {
				// Only the output stream is closed here; the caller's input stream is left open.
				copy(contents, out);
			}
			return tempFile;
		} catch (PrivilegedActionException |

				IOException e) {
			throw new DravivoRuntimeException(e);
		}

	}

	private BufferedImage checkImageValidity(IContext context, String imgObjName, File tempImgFile) {
		BufferedImage image = AccessController.doPrivileged((PrivilegedAction<BufferedImage>) () -> {
			try (InputStream inputStream = Files.newInputStream(tempImgFile.toPath())) {
				// ImageIO.read returns null when no reader recognises the format, which leads to
				// InvalidImageException below. A read error is logged and turned into a
				// UserException instead.
				return ImageIO.read(inputStream);
			} catch (IOException e) {
				core.getLogger("Core").error("FileDataStore:: writeThumbnail: Unable to read original image '"
						+ imgObjName + "'", e);
				throw new UserException(UserException.ExceptionCategory.Custom,
						"Image type of '" + imgObjName + "' is not supported");
			}
		});
		if (image == null) {
			throw new InvalidImageException(imgObjName);
		}
		return image;
	}

	private void copy(InputStream in, OutputStream out) throws IOException {
		IOUtils.copy(in, out);
	}

	private void writeThumbnail(IContext context, IDravivoObject fileDocument, BufferedImage originalImage, int width,
			int height) {
		int originalWidth = originalImage.getWidth(null);
		int originalHeight = originalImage.getHeight(null);
		// A thumbnail is written only when the image is larger than the bound; for smaller images
		// any earlier thumbnail is removed, so the image itself is served.
		if (imageNeedsResizing(width, height, originalWidth, originalHeight)) {
			// Reuses the existing thumbnail if there is one; otherwise it creates a new one linked
			// to this image's id.
			IContext sudoContext = context.createSudoClone();
			IDravivoIdentifier id = fileDocument.getId();
			IDravivoObject thumbnailDocument = getThumbnailForImage(context, fileDocument);
			if (thumbnailDocument == null) {
				thumbnailDocument = core.instantiate(sudoContext, "System.Thumbnail");
				thumbnailDocument.setValue(sudoContext, "System.Thumbnail_Image", id);
			}

			// The in-memory thumbnail stream is closed once writeFile has stored it.
			try (InputStream thumbnail = resizeImage(width, height, originalImage, originalWidth, originalHeight)) {
				writeFile(context, thumbnailDocument, thumbnail);
				core.commit(sudoContext, thumbnailDocument);
			} catch (IOException e) {
				throw new DravivoRuntimeException("FileDataStore:: Error creating thumbnail for image '" + id + "'", e);
			}
		} else {
			IDravivoObject oldThumbnail = getThumbnailForImage(context, fileDocument);
			if (oldThumbnail != null) {
				core.delete(context.createSudoClone(), oldThumbnail);
			}
		}
	}

	/**
	 * Returns True if either the imageWidth or imageHeight is larger than the given
	 * width or height. If either width or height is equal to 0 it is ignored
	 * (therefore only the width or height is checked...)
	 */
	protected boolean imageNeedsResizing(int width, int height, int imageWidth, int imageHeight) {
		// A zero bound takes its value from the other bound and the image's aspect ratio. For a
		// 400x200 image with bounds 0x300, width becomes round(2.0 * 300) = 600, and since neither
		// 200 > 300 nor 400 > 600 holds, no resize happens.
		if (width == 0 && height == 0) {
			return false;
		}

		if (width == 0) {
			width = (int) Math.round(((double) imageWidth / imageHeight) * height);
		} else if (height == 0) {
			height = (int) Math.round(((double) imageHeight / imageWidth) * width);
		}

		return imageHeight > height || imageWidth > width;
	}

	/**
	 * Resize the image to the given height and width.
	 */
	@SuppressWarnings("null")
	private InputStream resizeImage(int width, int height, BufferedImage originalImage, int originalWidth,
			int originalHeight) throws IOException {
		return toInputStream(getResizedImage(width, height, originalImage, originalWidth, originalHeight));
	}

	private BufferedImage getResizedImage(int width, int height, BufferedImage originalImage, double originalWidth,
			double originalHeight) {
		int newHeight = height;
		int newWidth = width;

		// If width or height is 0 only the other side bounds the image, so the branch below is
		// chosen by which side is 0.
		double ratio = (double) width / height;
		double originRatio = originalWidth / originalHeight;

		// For bounds 100x100 and a 400x200 image, ratio 1 is below 2, so the height becomes 100 /
		// 2 = 50, giving 100x50. With bounds 0x50 the else branch gives 50 * 2 = 100 wide. Because
		// this is double arithmetic, a zero height makes ratio Infinity or NaN rather than
		// throwing, and height == 0 is tested first.
		if (height == 0 || (width != 0 && ratio < originRatio)) {
			newHeight = (int) (width / originRatio);
		} else {
			newWidth = (int) (height * originRatio);
		}

		// A very flat or narrow image can round a side to 0; BufferedImage needs positive
		// dimensions, so such a side is raised to 1. For example, a 1000x1 image at width 10 gives
		// height 0.01, which truncates to 0 and becomes 1.
		if (newWidth == 0) {
			newWidth = 1;
		}

		if (newHeight == 0) {
			newHeight = 1;
		}

		// TYPE_INT_RGB has no alpha channel. Filling it white first makes transparent areas of the
		// source come out white in the thumbnail.
		BufferedImage resized = new BufferedImage(newWidth, newHeight, BufferedImage.TYPE_INT_RGB);
		Graphics2D graphic = resized.createGraphics();
		graphic.setColor(Color.white);
		graphic.fillRect(0, 0, newWidth, newHeight);
		graphic.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		graphic.drawImage(originalImage, 0, 0, newWidth, newHeight, null);
		return resized;
	}

	private InputStream toInputStream(BufferedImage image) throws IOException {
		// Returning the internal buffer avoids copying it, but the buffer can be longer than what
		// was written, so the input stream below is limited to size().
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream() {
			@Override
			public synchronized byte[] toByteArray() {
				return buf;
			}
		};
		// Thumbnails are always encoded as JPEG, whatever the original format.
		ImageIO.write(image, "jpg", outputStream);
		return new ByteArrayInputStream(outputStream.toByteArray(), 0, outputStream.size());
	}

	private PrivilegedExceptionAction<InputStream> openFileInputStream(File tempFile) {
		return () -> Files.newInputStream(tempFile.toPath());
	}

	private PrivilegedExceptionAction<OutputStream> openFileOutputStream(File tempFile) {
		return () -> Files.newOutputStream(tempFile.toPath());
	}

	private PrivilegedExceptionAction<File> createTempFile() {
		return () -> {
			File tempFile = File.createTempFile("img", "tmp", configuration.getTempPath());
			tempFile.deleteOnExit();
			return tempFile;
		};
	}

}
