/*
 * Stores and reads the binary contents of file documents and images in a StorageService, keyed by
 * a string held on each object, and keeps image thumbnails in step. Each write goes through
 * writeFile, which stores the new stream, deletes the previously referenced content and records
 * the key, size and change date on the object. Images are first copied to a temp file, decoded to
 * check they are readable and rotated, then written. A resized JPEG thumbnail is then created or
 * replaced, or any existing thumbnail is deleted when no resize is needed. Thumbnail lookups and
 * writes use a sudo clone of the caller's context.
 */
package com.dravivo.filedocumentprocessor.internal;

import com.dravivo.basis.component.LocalComponent;
import com.dravivo.basis.objectmanagement.DravivoObjectMember;
import com.dravivo.core.CoreException;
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
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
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
    /**
     * Supplies access to the core (queries, commits, deletes, instantiation and loggers) and to
     * the runtime configuration.
     */
    private final LocalComponent component;
    private final StorageService fileStore;
    /**
     * Read once at construction; only the temp path is taken from it, when temp image files are
     * created.
     */
    private final Configuration config;

    public FileDocumentProcessorImpl(LocalComponent component, StorageService fileStore) {
        this.component = component;
        this.fileStore = fileStore;
        this.config = component.runtime().getConfiguration();
    }

    public InputStream getFileDocument(IContext context, IDravivoObject fileDocument) {
        // parseKey yields null when the object carries no key, and that null is passed to the
        // store unchanged.
        String key = parseKey(context, fileDocument);

        return fileStore.retrieve(key);
    }

    public InputStream getImage(IContext context, IDravivoObject image, boolean thumbnail) {
        IDravivoObject imageOrThumbnail = image;

        if (thumbnail) {
            // The thumbnail is the System.Thumbnail object whose System.Thumbnail_Image reference
            // equals this image's id.
            imageOrThumbnail = getThumbnailForImage(context, image);

            // If no thumbnail found for the given image, fall back to the image itself.
            if (imageOrThumbnail == null) {
                return getFileDocument(context, image);
            }
        }

        return getFileDocument(context, imageOrThumbnail);
    }

    /**
     * Searches through a sudo clone, so the caller's own access rights do not limit which
     * thumbnail is found. It takes the first match if there are several, returns null when there
     * is none, and wraps a CoreException in an unchecked DravivoRuntimeException.
     */
    private IDravivoObject getThumbnailForImage(IContext context, IDravivoObject image) {
        IDravivoObject thumb = null;

        // For an image whose id is 42, this builds //System.Thumbnail[System.Thumbnail_Image=42].
        final String xpath = String.format("//%s[%s=%s]", "System.Thumbnail", "System.Thumbnail_Image", image.getId().toLong());
        try {
            final List<IDravivoObject> thumbnails = component.core().retrieveXPathQuery(context.createSudoClone(), xpath);
            if (!thumbnails.isEmpty()) {
                thumb = thumbnails.get(0);
            } else {
                ILogNode logger = component.core().getLogger("Core");
                if (logger.isDebugEnabled()) {
                    logger.debug("FileDataStore:: Thumbnail not found for image " + image.getId());
                }
            }
        } catch (CoreException e) {
            throw new DravivoRuntimeException("FileDataStore:: Failed retrieving thumbnail for image " + image.getId() + " using xpath " + xpath, e);
        }
        return thumb;
    }

    public long getFileDocumentFileLength(IContext context, IDravivoObject fileDocument) {
        String key = parseKey(context, fileDocument);
        return fileStore.getContentLength(key);
    }

    public long getFileDocumentStoredSize(IContext context, IDravivoObject fileDocument) {
        String key = parseKey(context, fileDocument);
        return fileStore.getStoredSize(key);
    }

    @Override
    public long getImageFileLength(IContext context, IDravivoObject image, boolean thumbnail) {
        IDravivoObject imageOrThumbnail = image;

        if (thumbnail) {
            imageOrThumbnail = getThumbnailForImage(context, image);
        }

        // Unlike getImage, a missing thumbnail does not fall back to the image: the length
        // reported is 0.
        return (imageOrThumbnail == null ? 0:getFileDocumentFileLength(context, imageOrThumbnail));
    }

    public void storeFileDocument(IContext context, IDravivoObject fileDocument, InputStream inputStream) {
        // The stored content and the new key are only persisted on the object by the commit that
        // follows.
        writeFile(context, fileDocument, inputStream);
        component.core().commit(context, fileDocument);
    }

    public void storeImage(IContext context, IDravivoObject image, InputStream inputStream, Integer maxWidth, Integer maxHeight) {
        // The stream is copied to disk first, because the image is read more than once: once to
        // validate and decode it, then again to store the raw bytes.
        File tempImageFile = copyImageToTempFile(inputStream);

        storeImageInternal(context, image, maxWidth, maxHeight, tempImageFile);
    }

    /**
     * Both validation and rotation run inside Runner with this class's class loader. The finally
     * block removes the temp file whether or not decoding, writing or thumbnailing succeeds.
     */
    void storeImageInternal(IContext context, IDravivoObject image, Integer maxWidth, Integer maxHeight, File tempImageFile) {
        try {
            BufferedImage rotatedImage = new Runner<BufferedImage>() {
                @Override
                protected BufferedImage execute() throws Exception {
                    BufferedImage bufferedImage = checkImageValidity(context, image, tempImageFile);
                    return ImageRotator.rotate(component.core(), bufferedImage, tempImageFile);
                }
            }.doRunUsingClassLoaderOf(getClass());

            // The stored image is read from the temp file, while the thumbnail is drawn from the
            // rotated in-memory image.
            writeImage(context, image, tempImageFile);
            // The Integer limits are unboxed here into writeThumbnail's int parameters, so neither
            // may be null.
            writeThumbnail(context, image, rotatedImage, maxWidth, maxHeight);
        } finally {
            AccessController.doPrivileged(deleteFile(tempImageFile));
        }

    }

    /**
     * Returns an action rather than deleting directly, so callers can run it through
     * AccessController.doPrivileged. The boolean result of delete is ignored.
     */
    private PrivilegedAction<?> deleteFile(File file) {
        return () -> {
            file.delete();
            return null;
        };
    }

    private void writeImage(IContext context, IDravivoObject image, File imageToWrite) {
        try (FileInputStream fileInputStream = AccessController.doPrivileged(openFileInputStream(imageToWrite))) {
            writeFile(context, image, fileInputStream);
            component.core().commit(context, image);
        } catch (IOException | PrivilegedActionException e) {
            throw new DravivoRuntimeException(e);
        }

    }

    /**
     * Shared by plain documents, images and thumbnails; it does not commit, so each caller commits
     * the object afterwards.
     */
    private void writeFile(IContext context, IDravivoObject object, InputStream inputStream) {
        DravivoObjectMember member = (DravivoObjectMember) object.getMember(context, FILECONTENTS);
        member.setState(IDravivoObjectMember.MemberState.UNCHANGED);

        String oldKey = parseKey(context, object);
        // The new content is stored before the old key is deleted. If storing throws, the object
        // still points at its previous, intact content.
        String newKey = fileStore.store(inputStream);
        // The recorded size is the stored size reported by the store, not the content length.
        long fileLength = fileStore.getStoredSize(newKey);

        if (oldKey != null) {
            fileStore.delete(oldKey);
        }

        // The attributes are set through a sudo clone, so the update does not depend on the
        // caller's write rights on them.
        IContext sudo = context.createSudoClone();
        object.setValue(sudo, KEY, newKey);
        object.setValue(sudo, HASCONTENTS, true);
        object.setValue(sudo, SIZE, fileLength);

        if (object.hasChangedDateAttribute()) {
            object.setValue(sudo, CHANGED_DATE, new Date());
        }
    }

    /**
     * Attribute names read and written on file document and image objects.
     */
    private static final String KEY = "__UUID__";
    private static final String FILECONTENTS = "Contents";
    private static final String HASCONTENTS = "HasContents";
    private static final String NAME = "Name";
    private static final String SIZE = "Size";
    private static final String CHANGED_DATE = "changedDate";

    protected String parseKey(IContext context, IDravivoObject object) {
        // Converts the Scala Option from FileDocumentUtil into a Java Optional and maps an absent
        // key to null.
        return (String) OptionConverters.toJava(FileDocumentUtil$.MODULE$.getKey(context, object)).orElse(null);
    }

    private File copyImageToTempFile(InputStream inputStream) {
        try {
            File tempFile = AccessController.doPrivileged(createTempFile());

            // If the copy fails, the half-written temp file is deleted before rethrowing. Checked
            // exceptions are then wrapped by the outer catch, while RuntimeExceptions propagate as
            // they are.
            try(FileOutputStream fos = AccessController.doPrivileged(openFileOutputStream(tempFile))){
                copy(inputStream, fos);
            } catch (PrivilegedActionException | IOException | RuntimeException e) {
                AccessController.doPrivileged(deleteFile(tempFile));
                throw e;
            }

            return tempFile;
        } catch (PrivilegedActionException | IOException e) {
            throw new DravivoRuntimeException(e);
        }
    }


    private BufferedImage checkImageValidity(IContext context, IDravivoObject image, File bufferedImage) {
        String imageName = (String) image.getValue(context, NAME);
        // ImageIO.read returns null, rather than throwing, when no installed reader recognises the
        // format, so both outcomes are handled.
        BufferedImage imageCopy = AccessController.doPrivileged((PrivilegedAction<BufferedImage>) () -> {
            try (InputStream originalImageIn = new FileInputStream(bufferedImage)) {
                return ImageIO.read(originalImageIn);
            } catch (IOException e) {
                component.core().getLogger("Core").error("FileDataStore:: writeThumbnail: Unable to read original image '" + imageName +"'", e);
                // Read failures become a UserException naming the image, so the message concerns
                // the user's file rather than an internal error.
                throw new UserException(UserException.ExceptionCategory.Custom, "Image type of '" + imageName + "' is not supported");
            }
        });

        if (imageCopy == null) {
            throw new InvalidImageException("" + image.getValue(context, NAME));
        }

        return imageCopy;
    }

    private void copy(InputStream inputStream, FileOutputStream fos) throws IOException {
        IOUtils.copy(inputStream, fos);
    }

    /**
     * The thumbnail is created, refreshed or removed depending on whether the rotated image
     * exceeds the limits.
     */
    private void writeThumbnail(IContext context, IDravivoObject imageObject, BufferedImage originalImage, int maxWidth, int maxHeight) {
        int originalWidth = originalImage.getWidth(null);
        int originalHeight = originalImage.getHeight(null);

        if (imageNeedsResizing(maxWidth, maxHeight, originalWidth, originalHeight)) {
            IContext sudo = context.createSudoClone();

            IDravivoIdentifier id = imageObject.getId();

            IDravivoObject thumbnail = getThumbnailForImage(context, imageObject);
            if (thumbnail == null) {
                // New thumbnails are created under sudo and linked back to the image by its id.
                thumbnail = component.core().instantiate(sudo, "System.Thumbnail");
                thumbnail.setValue(sudo, "System.Thumbnail_Image", id);
            }

            try (InputStream inputStream = resizeImage(maxWidth, maxHeight, originalImage, originalWidth, originalHeight)) {
                writeFile(context, thumbnail, inputStream);
                component.core().commit(sudo, thumbnail);
            } catch (IOException e) {
                throw new DravivoRuntimeException("FileDataStore:: Error creating thumbnail for image '" + id + "'", e);
            }
        } else {
            // When no resize is needed, any existing thumbnail is removed, so readers asking for a
            // thumbnail get the image itself.
            IDravivoObject thumbnail = getThumbnailForImage(context, imageObject);
            if (thumbnail != null) {
                component.core().delete(context.createSudoClone(), new IDravivoObject[]{thumbnail});
            }
        }
    }

    /**
     * A zero limit means unconstrained on that side, and both zero means never resize. For
     * example, with an 800x400 original, maxWidth 0 and maxHeight 100, the derived maxWidth is
     * round(2.0*100)=200, and the result is true because 400 > 100.
     */
    protected boolean imageNeedsResizing(int maxWidth, int maxHeight, int originalWidth, int originalHeight) {
        if (maxWidth == 0 && maxHeight == 0) {
            return false;
        }

        if (maxWidth == 0) {
            maxWidth = (int) Math.round((((double) originalWidth / originalHeight) * maxHeight));
        } else if (maxHeight == 0) {
            maxHeight = (int) Math.round((((double) originalHeight / originalWidth) * maxWidth));
        }

        return (originalHeight > maxHeight || originalWidth > maxWidth);
    }

    private InputStream resizeImage(int maxWidth, int maxHeight, BufferedImage originalImage, int originalWidth, int originalHeight) throws IOException {
        BufferedImage resizedImage = getResizedImage(maxWidth, maxHeight, originalImage, originalWidth, originalHeight);
        InputStream inputStream = toInputStream(resizedImage);
        return inputStream;
    }

    /**
     * Scales to fit inside the limits while keeping the aspect ratio. The local named height ends
     * up as the output width and width as the output height, since the BufferedImage constructor
     * takes width first.
     */
    private BufferedImage getResizedImage(int maxWidth, int maxHeight, BufferedImage originalImage, double originalWidth, double originalHeight) {
        if (maxWidth == 0) {
            maxWidth = (int) Math.round((originalWidth / originalHeight) * maxHeight);
        } else if (maxHeight == 0) {
            maxHeight = (int) Math.round((originalHeight / originalWidth) * maxWidth);
        }

        int width = maxHeight;
        int height = maxWidth;

        double factorWidth = ((double) maxWidth / maxHeight);
        double originalFactor = (originalWidth / originalHeight);

        // With limits 100x50 and a 400x100 original, factorWidth 2 < originalFactor 4, so
        // width=(int)(100/4)=25 and height stays 100. That gives a 100x25 result.
        if (factorWidth < originalFactor) {
            width = (int) (maxWidth / originalFactor);
        } else {
            height = (int) (maxHeight * originalFactor);
        }

        // Very thin originals could truncate a side to 0, and a BufferedImage needs positive
        // dimensions.
        if (height == 0) {
            height = 1;
        }

        if (width == 0) {
            width = 1;
        }

        BufferedImage resizedImage = new BufferedImage(height, width, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = resizedImage.createGraphics();
        // Filled white first, because the RGB target has no alpha channel, so transparent source
        // areas show as white.
        g.setColor(Color.white);
        g.fillRect(0, 0, height, width);
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(originalImage, 0, 0, height, width, null);
        return resizedImage;
    }

    private InputStream toInputStream(final BufferedImage bufferedImage) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream() {
            @Override
            public synchronized byte[] toByteArray() {
                return buf;
            }
        };

        ImageIO.write(bufferedImage, "jpg", out);
        InputStream inputStream = new ByteArrayInputStream(out.toByteArray(), 0, out.size());
        return inputStream;
    }

    @Override
    public void deleteFile(IContext context, IDravivoObject fileDocument) {
        // The thumbnail lookup runs for every document, but the thumbnail is deleted only when the
        // isSubClassOf check against System.Image passes.
        IDravivoObject thumbnail = getThumbnailForImage(context, fileDocument);

        if (component.core().isSubClassOf("System.Image", fileDocument.getType()) && thumbnail != null) {
            // Always sudo delete thumbnail.
            component.core().delete(context.createSudoClone(), new IDravivoObject[]{thumbnail});
        }
        // The stored content is removed from the store only; the object's key attribute is not
        // cleared here.
        fileStore.delete(parseKey(context, fileDocument));
    }

    private PrivilegedExceptionAction<FileInputStream> openFileInputStream(File tempImageFile) {
        return () -> new FileInputStream(tempImageFile);
    }

    private PrivilegedExceptionAction<FileOutputStream> openFileOutputStream(File tempFile) {
        return () -> new FileOutputStream(tempFile);
    }

    private PrivilegedExceptionAction<File> createTempFile() {
        return () -> {
            // The file is named with prefix img and suffix tmp, in the configured temp directory.
            // deleteOnExit covers files whose explicit deletion never runs.
            File file = File.createTempFile("img", "tmp", config.getTempPath());
            file.deleteOnExit();
            return file;
        };
    }
}
