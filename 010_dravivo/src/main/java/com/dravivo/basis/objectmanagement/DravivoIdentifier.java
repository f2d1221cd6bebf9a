/*
 * Wraps a 64-bit object identifier whose top 16 bits name an entity and whose low 48 bits number
 * the object. An identifier is built from a raw long or from a string with an optional "ID_"
 * prefix. The entity id is derived from the long at construction and again after deserialization,
 * and the entity's type name is looked up lazily through the scheme manager and cached. Equality
 * and hashing depend on the long alone.
 */
package com.dravivo.basis.objectmanagement;

import com.dravivo.basis.component.LocalComponent;
import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;

import java.io.IOException;
import java.io.ObjectInputStream;

import org.apache.commons.lang3.math.NumberUtils;

public class DravivoIdentifier implements IDravivoIdentifier, Cloneable {

    private final LocalComponent component;
	private final long id;
    private String objectType;
    private short entityId;
    private IDravivoObject object;

    public DravivoIdentifier(LocalComponent component, String globalIdentifier) {
        this(component, getGuidFromGlobalIdentifier(globalIdentifier));
    }

    public DravivoIdentifier(LocalComponent component, long id) {
    	this.component = component;
        this.id = id;
        generateFromGUID();
    }

    private static long getGuidFromGlobalIdentifier(String globalIdentifier) {
        // For example, "ID_123" and "123" both yield 123, while null, empty or non-numeric strings
        // raise IllegalArgumentException. isCreatable also accepts forms such as "1.5", which
        // Long.parseLong then rejects with NumberFormatException.
        if (globalIdentifier == null || "".equals(globalIdentifier))
            throw new IllegalArgumentException("Global identifier should not be null or empty");
        // This check runs on the string without its "ID_" prefix, if any.
        if (!NumberUtils.isCreatable(globalIdentifier.startsWith("ID_") ? globalIdentifier.substring(3) : globalIdentifier))
            throw new IllegalArgumentException("Global identifier should be a number (given value: " + globalIdentifier + ")");

        if (globalIdentifier.startsWith("ID_"))
            return Long.parseLong(globalIdentifier.substring(3));
        else
            return Long.parseLong(globalIdentifier);
    }
    
    private void generateFromGUID() {
        this.entityId = getEntityId(this.id);
    }

    @Override
    public final String getObjectType() {
        if (this.objectType == null) {
            // The name is resolved on the first call and kept for the lifetime of this instance.
            this.objectType = this.component.schemeManager().getObjectType(entityId);
        }
        return this.objectType;
    }

    @Override
    public final IDravivoObject getObject() {
        return this.object;
    }

    @Override
    public final void setObject(IDravivoObject object) {
        this.object = object;
    }

    public short getEntityId() {
        return this.entityId;
    }

    // The entity id is stored in the upper 16 bits of the identifier
    public static short getEntityId(long guid) {
        // The arithmetic shift and cast keep the top 16 bits: (5L << 48) | 42 gives 5, and ids
        // with the top bit set give a negative entity id.
        return (short) (guid >> 48);
    }

    @Override
    public long toLong() {
        return id;
    }

    public long getObjectId() {
    	// Masks the low 48 bits: (5L << 48) | 42 gives 42.
    	return this.id & 0xFFFFFFFFFFFFL;
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("[DravivoIdentifier:: id=").append(this.toLong()).append(" objectType=").append(this.getObjectType());
        b.append(" entityID=").append(this.getEntityId());
        b.append("]");
        return b.toString();
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Object.clone copies fields shallowly, so the copy shares the component and the attached
        // object.
        return super.clone();
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Folds the two 32-bit halves of id together; the attached object and component play no
        // part, matching equals.
        result = prime * result + (int) (id ^ (id >>> 32));
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (!(obj instanceof DravivoIdentifier))
            return false;
        DravivoIdentifier other = (DravivoIdentifier) obj;
        if (id != other.id)
            return false;
        return true;
    }
    
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		// Recomputes entityId from the restored id so the two stay consistent.
		generateFromGUID();
	}
}
