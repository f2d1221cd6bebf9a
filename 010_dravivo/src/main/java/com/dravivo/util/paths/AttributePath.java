/*
 * Splits a slash-separated attribute path into an optional meta object path and a qualified
 * attribute name, and derives the bare attribute name and a sort order path once at construction.
 * Client paths are rebuilt from these parts on demand. The attribute's meta primitive is looked up
 * through the core via the meta object that owns the qualified name. Equality and hashing use only
 * the meta object path and the qualified name, since the other fields derive from them.
 */
package com.dravivo.util.paths;

import com.google.common.base.Joiner;
import com.dravivo.core.internal.ICore;
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive;

import org.apache.commons.lang3.StringUtils;

public class AttributePath {

    private final MetaObjectPath metaObjectPath;
    protected final String qualifiedAttributeName;
    protected final String attributeName;
    private final String sortOrderPath;

    /**
     * For A.E/A.r/A.F/A.F.x, the meta object path is A.E/A.r/A.F, the qualified name is A.F.x and
     * the attribute name is x. Without any slash, the whole string is the qualified name and the
     * meta object path is null. A qualified name with no dot gives an empty attribute name.
     */
    public AttributePath(String path) {
        this.metaObjectPath = path.contains("/") ? new MetaObjectPath(StringUtils.substringBeforeLast(path, "/")) : null;
        this.qualifiedAttributeName = path.contains("/") ? StringUtils.substringAfterLast(path, "/") : path;
        this.attributeName = StringUtils.substringAfterLast(qualifiedAttributeName, ".");

        // calculate sort order path once
        StringBuilder sb = new StringBuilder();
        // Only reference paths get the steps as a prefix, so the example gives A.r/A.F/x, while a
        // plain path gives just x.
        if (null != metaObjectPath && metaObjectPath.isReferencePath()) {
            sb.append(metaObjectPath.getStepsPath());
            sb.append('/');
        }
        sb.append(this.attributeName);
        this.sortOrderPath = sb.toString();
    }

    public MetaObjectPath getMetaObjectPath() {
        return metaObjectPath;
    }

    public String getAttributeName() {
        return attributeName;
    }

    public String getSortOrderPath() {
        return sortOrderPath;
    }

    /**
     * Generates path as used by client.
     *
     * @param withStartMetaObject whether the path starts with the start meta object name
     * @return path as used by client
     */
    public String getClientPath(boolean withStartMetaObject) {
        String metaObjectPathWithAttribute = "";
        // With the start object, the example gives A.E/A.r/A.F/x; without it, A.r/A.F/x. When
        // there are no steps, only the start name, if requested, comes before the attribute name.
        boolean hasSteps = null != this.metaObjectPath && !"".equals(this.metaObjectPath.getStepsPath());
        if (withStartMetaObject && null != this.metaObjectPath) // startMetaObjectName[/stepsPath]/attributeName
        {
            if (hasSteps)
                metaObjectPathWithAttribute = Joiner.on("/").join(this.metaObjectPath.getStartMetaObjectName(), this.metaObjectPath.getStepsPath(), this.attributeName);
            else
                metaObjectPathWithAttribute = Joiner.on("/").join(this.metaObjectPath.getStartMetaObjectName(), this.attributeName);
        } else // [stepsPath/]attributeName
        {
            if (hasSteps)
                metaObjectPathWithAttribute = Joiner.on("/").join(this.metaObjectPath.getStepsPath(), this.attributeName);
            else
                metaObjectPathWithAttribute = this.attributeName;
        }
        return metaObjectPathWithAttribute;
    }

    public IMetaPrimitive getMetaPrimitive(ICore core) {
        // The owner name is the qualified name minus its last dotted segment, so A.F.x resolves to
        // A.F.
        return core.getMetaObject(StringUtils.substringBeforeLast(qualifiedAttributeName, ".")).getMetaPrimitive(attributeName);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((metaObjectPath == null) ? 0 : metaObjectPath.hashCode());
        result = prime * result + ((qualifiedAttributeName == null) ? 0 : qualifiedAttributeName.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        AttributePath other = (AttributePath) obj;
        if (metaObjectPath == null) {
            if (other.metaObjectPath != null)
                return false;
        } else if (!metaObjectPath.equals(other.metaObjectPath))
            return false;
        if (qualifiedAttributeName == null) {
            if (other.qualifiedAttributeName != null)
                return false;
        } else if (!qualifiedAttributeName.equals(other.qualifiedAttributeName))
            return false;
        return true;
    }

    @Override
    public String toString() {
        if (null != metaObjectPath)
            return metaObjectPath.toString() + "/" + qualifiedAttributeName;
        else
            return qualifiedAttributeName;
    }

}
