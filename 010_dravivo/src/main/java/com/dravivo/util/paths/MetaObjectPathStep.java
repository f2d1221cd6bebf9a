/*
 * Represents one step of a meta object path: an association name and the meta object it leads to,
 * both immutable and required to be non-null.
 */
package com.dravivo.util.paths;

import java.util.Objects;

import javax.annotation.Nonnull;

public final class MetaObjectPathStep {
    private final String associationName;
    private final String metaObjectName;

    public MetaObjectPathStep(@Nonnull String associationName, @Nonnull String metaObjectName) {
        // Rejects a null name at construction with an exception that names the field.
        this.associationName = Objects.requireNonNull(associationName, "associationName");
        this.metaObjectName = Objects.requireNonNull(metaObjectName, "metaObjectName");
    }

    public String getAssociationName() {
        return associationName;
    }

    public String getMetaObjectName() {
        return metaObjectName;
    }

    /**
     * Equality and the hash both combine the two names, so steps built separately from the same
     * strings compare equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof MetaObjectPathStep))
            return false;
        MetaObjectPathStep that = (MetaObjectPathStep) o;
        return associationName.equals(that.associationName) && metaObjectName.equals(that.metaObjectName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(associationName, metaObjectName);
    }
}
