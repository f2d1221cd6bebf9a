/*
 * Binary object member whose value is an InputStream. Streams passed to setValue are wrapped in a
 * RereadableInputStream, and getValue and getOriginalValue each hand out a reader created from
 * that wrapper. The other methods go straight to the component's connection bus or file document
 * processor. retrieveValue and the ranged getValue read the stored field, storeValue commits a new
 * stream and stamps change metadata, and commitValueAsFileDocument saves the in-memory value as a
 * file document or image. parseValueToString and getValueFromString convert to and from Base64
 * text.
 */
package com.dravivo.basis.objectmanagement.member;

import com.dravivo.basis.objectmanagement.DravivoObjectMemberImpl;
import com.dravivo.core.CoreRuntimeException;
import com.dravivo.core.objectmanagement.member.DravivoBinaryDatabase;
import com.dravivo.systemwideinterfaces.DravivoRuntimeException;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Optional;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;

import scala.Some;

public class DravivoBinaryImpl extends DravivoObjectMemberImpl<InputStream> implements DravivoBinaryDatabase {

	public DravivoBinaryImpl(String attrName) {
		super(attrName);
	}

	public DravivoBinaryImpl(final String attrName, final boolean virtualAttribute, final String initialValue) {
		super(attrName, virtualAttribute, initialValue);
	}

	public DravivoBinaryImpl(IMetaPrimitive primitive) {
		super(primitive);
	}

	/**
	 * Wrapping here is what lets getValue and getOriginalValue cast the stored value back to
	 * RereadableInputStream; null stays null.
	 */
	@Override
	public void setValue(IContext context, InputStream value, boolean isDirty) {
		super.setValue(context, value != null ? new RereadableInputStream(value) : null, isDirty);
	}
	
	@Override
	public InputStream getValue(IContext context) {
		final RereadableInputStream rereadableInputStream = (RereadableInputStream) super.getValue(context);

		return Optional.ofNullable(rereadableInputStream).map(i -> i.createReader()).orElse(null);
	}

	/**
	 * For the Contents member of a file document, the range goes to the file document processor.
	 * Otherwise the field stream is read into a buffer of from + to bytes, and a stream over the
	 * bytes after offset from is returned. For example, from=10 and to=20 give a 30-byte buffer;
	 * if 25 bytes are read, amount is 15 and the result covers bytes 10 to 24. If fewer than from
	 * bytes are read, amount is clamped to 0.
	 */
	public InputStream getValue(IContext context, long from, long to) {
		if (getMxObject().getMetaObject().isFileDocument() && getName().equals("Contents")) {
			return getComponent().fileDocumentProcessor().getFileDocument(context, getMxObject(), from, to);
		}

		// try-with-resources closes the field stream before returning, so the returned stream
		// reads only the copied buffer.
		try (InputStream content = getComponent()
				.connectionBus()
				.retrieveBinaryField(context, getMxObject(), getName())) {
			final byte[] buf = new byte[(int) (from + to)];
			int amount = (int) Math.max(IOUtils.read(content, buf) - from, 0);

			return new ByteArrayInputStream(buf, (int) from, amount);
		} catch (IOException e) {
			throw new DravivoRuntimeException("Failed to read binary field", e);
		}
	}

	@Override
	public InputStream getOriginalValue(final IContext context) {
		final RereadableInputStream originalValue = (RereadableInputStream) super.getOriginalValue(context);

		return Optional.ofNullable(originalValue).map(i -> i.createReader()).orElse(null);
	}

	@Override
	public void setOriginalValue() {
		// intentionally left empty
	}

	/**
	 * Reads the whole file document into memory and Base64-encodes it. The output is ASCII, so
	 * decoding it as UTF-8 keeps it intact. On failure the cause is logged and a new exception
	 * naming the type, member and object id is thrown.
	 */
	@Override
	public String parseValueToString(IContext context) {
		try {
			final byte[] encodeToBytes = Base64.encodeBase64(getFileDocument(context));
			return new String(encodeToBytes, StandardCharsets.UTF_8);
		} catch (DravivoRuntimeException | IOException e) {
			getComponent().core().getLogger("Core").error("Error retrieving string value for filedocument", e);
			throw new DravivoRuntimeException("Error retrieving string value for filedocument '" + getMxObject().getType()
					+ "." + getName() + "' (guid: " + getMxObject().getId().toLong() + ")");
		}
	}

	/**
	 * The processor stream is closed once it has been fully copied into the byte array.
	 */
	private byte[] getFileDocument(IContext context) throws IOException {
		try (InputStream stream = getComponent().fileDocumentProcessor().getFileDocument(context,
				getMxObject());) {
			return IOUtils.toByteArray(stream);
		}
	}

	/**
	 * Copies the stored field into the caller's stream, and a null field stream copies nothing.
	 * Both streams are closed in finally, so the caller cannot write further to the output stream
	 * afterwards.
	 */
	public void retrieveValue(IContext context, OutputStream stream) {
		InputStream inputStream = getComponent().connectionBus().retrieveBinaryField(context, getMxObject(), getName());
		try {
			if (inputStream != null) {
				IOUtils.copy(inputStream, stream);
			}
		} catch (IOException e) {
			getComponent().core().getLogger("Core").error(e);
			throw new DravivoRuntimeException("Failed to retrieve binary field", e);
		} finally {
			closeQuietly(inputStream);
			closeQuietly(stream);
		}
	}

	/**
	 * Closes without throwing; any close error is logged to the Core logger.
	 */
	private void closeQuietly(Closeable closable) {
		com.dravivo.shared.util.IOUtils.closeQuietly(closable,
				  e -> {
					 getComponent().core().getLogger("Core").error(e);
					 return null;
				  });
	}

	/**
	 * Virtual members are rejected before storage is touched. The input stream is closed even if
	 * the commit fails. Change metadata is updated only after a successful commit, through a sudo
	 * clone of the context.
	 */
	public void storeValue(IContext context, InputStream inputStream, long size) {
		if (this.isVirtual()) {
			throw new CoreRuntimeException("A virtual primitive cannot be assigned a value, as it represents an action");
		}

		try {
			getComponent().connectionBus().commitBinaryField(context, getMxObject(), getName(),
					inputStream, new Some<>(size));
		} finally {
			this.closeQuietly(inputStream);
		}
		if (getMxObject().hasChangedDateAttribute()) {
				getMxObject().setValue(context.createSudoClone(), "changedDate",
						new Date());
		}

		if (getMxObject().hasChangedByAttribute()) {
			getMxObject().setValue(context.createSudoClone(), "System.changedBy",
					context.getSession().getUserId());
		}
	}

	/**
	 * These four metadata getters all return null in this class.
	 */
	public String getContentType(IContext context) {
		return null;
	}

	public String getFileName(IContext context) {
		return null;
	}

	public String getETag(IContext context) {
		return null;
	}

	public Long getLength(IContext context) {
		return null;
	}

	/**
	 * Inverse of parseValueToString: decodes Base64 text into an in-memory stream. A null value
	 * throws NullPointerException at getBytes.
	 */
	@Override
	public InputStream getValueFromString(String value) {
		byte[] decodeBase64 = Base64.decodeBase64(value.getBytes());
		return new ByteArrayInputStream(decodeBase64);
	}

	/**
	 * Stores only the in-memory value. The object's type must pass the System.FileDocument
	 * isSubClassOf check or an exception is thrown. Types that pass the System.Image check go
	 * through storeImage with 120 and 120 as the size arguments.
	 */
	public void commitValueAsFileDocument(IContext context) {
		if (value == null) { // nothing to commit
			return;
		}

		String type = getMxObject().getType();
		if (!getComponent().core().isSubClassOf("System.FileDocument", type)) {
			throw new DravivoRuntimeException("Object is of type '" + type
					+ "', while it should be of type FileDocument in order to save a binary value as a file document");
		}

		boolean isImage = getComponent().core().isSubClassOf("System.Image", type);
		if (isImage) {
			getComponent().fileDocumentProcessor().storeImage(context, getMxObject(), value, 120, 120);
		} else {
			getComponent().fileDocumentProcessor().storeFileDocument(context, getMxObject(), value);

		}
	}
}
