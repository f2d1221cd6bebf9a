/*
 * Represents a binary member of an object, with its value held as a stream. Values set in memory
 * are wrapped in RereadableInputStream, and the getters hand out readers created from that
 * wrapper. Persisted bytes are read and written through the component's connection bus, while file
 * document contents go through the file document processor. The string form is Base64 of the whole
 * file document, decoded back by getValueFromString, and storeValue also stamps the change date
 * and user on the owning object when it has those attributes.
 */
package com.dravivo.basis.objectmanagement.member;

import com.dravivo.basis.objectmanagement.DravivoObjectMemberImpl;
import com.dravivo.core.objectmanagement.member.DravivoBinaryDatabase;
import com.dravivo.shared.util.Base64Decoder;
import com.dravivo.systemwideinterfaces.DravivoRuntimeException;
import com.dravivo.systemwideinterfaces.core.IContext;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Date;

import org.apache.commons.io.IOUtils;

import scala.Option;
import scala.Some;

public class DravivoBinaryImpl extends DravivoObjectMemberImpl<InputStream> implements DravivoBinaryDatabase {
	public DravivoBinaryImpl(String name, String entityName) {
		super(new MemberInit<InputStream>(name, scala.Option.apply(entityName)));
	}

	private DravivoBinaryImpl(MemberInit<InputStream> init) {
		super(init);
	}

	@Override
	public void setValue(IContext context, InputStream newValue, boolean checkAssociationMultiplicity) {
		RereadableInputStream value = null;
		if (newValue != null) {
			value = new RereadableInputStream(newValue);
		}

		super.setValue(context, value, checkAssociationMultiplicity);
	}

	@Override
	public InputStream getValue(IContext context) {
		RereadableInputStream value = (RereadableInputStream) super.getValue(context);
		// Callers get a reader created from the stored wrapper rather than the wrapper itself.
		return value != null ? value.createReader() : null;
	}

	@Override
	public InputStream getValue(IContext context, long offset, long length) {
		// Only the "Contents" member of a file document entity takes its byte range from the file
		// document processor; every other binary is read from storage and cut in memory.
		if (getMxObject().getMetaObject().isFileDocument() && getName().equals("Contents")) {
			return getComponent().fileDocumentProcessor().getFileDocument(context, this.getMxObject(), offset, length);
		} else {
			try (InputStream ins = getComponent().connectionBus().retrieveBinaryField(context, this.getMxObject(), this.getName())) {
				// The buffer holds the bytes up to the end of the range. For offset 10 and length
				// 5 the buffer is 15; if the field has only 12 bytes, count is 12 and the stream
				// returns bytes 10 and 11. If count is below offset, the length is 0 and the
				// stream is empty.
				byte[] data = new byte[(int) (offset + length)];
				int count = IOUtils.read(ins, data);
				// getting a sublist of the data..
				int toSkip = (int) Math.max(count - offset, 0);
				return new ByteArrayInputStream(data, (int) offset, toSkip);

			} catch (IOException e) {
				throw new DravivoRuntimeException("Failed to read binary field", e);
			}
		}
	}
	
	@Override
	public InputStream getOriginalValue(IContext context) {
		RereadableInputStream originalValue = (RereadableInputStream) super.getOriginalValue(context);
		return originalValue != null ? originalValue.createReader() : null;
	}

	@Override
	protected DravivoObjectMemberImpl<InputStream> copyWithMemberInit(MemberInit<InputStream> init) {
		return new DravivoBinaryImpl(init);
	}

	@Override
	public void setOriginalValue() {
		// no op
	}

	@Override
	public String parseValueToString(IContext context) {
		try {
			byte[] rawValue;
			rawValue = getFileDocument(context);
			byte[] encoded = Base64.getEncoder().encode(rawValue);
			return new String(encoded, StandardCharsets.UTF_8);
		} catch (DravivoRuntimeException | IOException e) {
			getComponent().core().getLogger("Core")
					.error("Error retrieving string value for filedocument", e);
			throw new DravivoRuntimeException("Error retrieving string value for filedocument '"
					+ this.getMxObject().getType() + "." + this.getName() + "' (guid: "
					+ this.getMxObject().getId().toLong() + ")");
		}
	}

	private byte[] getFileDocument(IContext context) throws IOException {
		try (InputStream ins = getComponent().fileDocumentProcessor().getFileDocument(context, this.getMxObject())) {
			return IOUtils.toByteArray(ins);
		}
	}

	@Override
	public void retrieveValue(IContext context, OutputStream fileDocument) {
		// A null stream from storage copies nothing, but the output stream is still closed.
		InputStream xs = getComponent().connectionBus().retrieveBinaryField(context, this.getMxObject(), this.getName());
		try {
			if (xs != null) {
				IOUtils.copy(xs, fileDocument);
			}
		} catch (IOException e) {
			getComponent().core().getLogger("Core").error(e);
			throw new DravivoRuntimeException("Failed to retrieve binary field", e);
		} finally {
			closeQuietly(xs);
			// The caller's output stream is closed here too, so it cannot be written to after this
			// call.
			closeQuietly(fileDocument);
		}
	}

	private void closeQuietly(Closeable closeable) {
		// Close failures are logged and swallowed, so they never replace an exception already
		// being thrown.
		com.dravivo.shared.util.IOUtils.closeQuietly(closeable,
				(IOException e) -> {
					getComponent().core().getLogger("Core").error(e);
					return null;
				});
	}

	@Override
	public void storeValue(IContext context, InputStream xs, long size) {
		// Virtual attributes are rejected before the stream is touched, so in that case the stream
		// is left open.
		if (isVirtual()) {
			throw new ReadOnlyAttributeException(String.format("Value can not be set for attribute '%s' of object '%s' as it is virtual", getName(), getMxObject().getMetaObject().getName()), metaPrimitive());
		}

		try {
			getComponent().connectionBus().commitBinaryField(context, this.getMxObject(), this.getName(), xs,
					new Some<>(size));
		} finally {
			// The input stream is closed after the commit, also a failed one, so callers must not reuse it.
			closeQuietly(xs);
		}

		// The change stamps are written only after a successful commit, using a sudo clone of the
		// context instead of the caller's context.
		if (this.getMxObject().hasChangedDateAttribute()) {
			this.getMxObject().setValue(context.createSudoClone(), "changedDate", new Date());
		}
		if (this.getMxObject().hasChangedByAttribute()) {
			this.getMxObject().setValue(context.createSudoClone(), "System.changedBy",
					context.getSession().getUserId());
		}
	}

	@Override
	public InputStream getValueFromString(String value) {
		// This is the reverse of the Base64 text that parseValueToString produces.
		return Base64Decoder.decodeAsStream(value);
	}

	public void commitValueAsFileDocument(IContext context) {
		// With no value set in memory, nothing is stored and no type check is made.
		if (value == null) {
			return;
		}

		String entityName = getMxObject().getType();
		if (!getComponent().core().isSubClassOf("System.FileDocument", entityName)) {
			throw new DravivoRuntimeException("Object is of type '" + entityName
					+ "', while it should be of type FileDocument in order to save a binary value as a file document");
		} else if (getComponent().core().isSubClassOf("System.Image", entityName)) {
			getComponent().fileDocumentProcessor().storeImage(context, getMxObject(), value, 120, 120);
		} else {
			getComponent().fileDocumentProcessor().storeFileDocument(context, getMxObject(), value);
		}
	}

	@Override
	public Long getLength(IContext context) {
		return null;
	}
	@Override
	public String getContentType(IContext context) {
		return null;
	}
	@Override
	public String getFileName(IContext context) {
		return null;
	}
	@Override
	public String getETag(IContext context) {
		return null;
	}
}
