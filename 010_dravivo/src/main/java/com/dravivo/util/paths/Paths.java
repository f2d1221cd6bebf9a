package com.dravivo.util.paths;

/**
 * Utility functions on top of the {@link MetaObjectPath} and {@link AttributePath} APIs.
 *
 * CHECKSTYLE:OFF - MethodName will have same name in different class.
 */
public final class Paths {

    private Paths() {
        // prevent creation
    }

    /**
     * Resolves full name of a Metaobject from a path. If path is a reference path, returns name of the last
     * referenced Metaobject, otherwise returns name of the start Metaobject.
     *
     * @param fullPath path that looks like {@code [Module.StartEntity][/Module.AssociationName/Module.Entity]*}
     * @return full name of start Metaobject or referenced Metaobject
     */
    public static String getMetaObjectName(String fullPath) {
        // For example, "A.E/A.Assoc/A.F" gives "A.F" and "A.E" gives "A.E".
        MetaObjectPath path = MetaObjectPath.apply(fullPath);
        return path.isReferencePath() ?
                path.endMetaObjectName() : path.startMetaObjectName();
    }

    /**
     * Resolves the name of an attribute from a path.
     *
     * @param fullPath full path to attribute that ends with {@code Module.Entity.Attribute}
     *
     * @return name of the attribute
     */
    public static String getAttributeName(String fullPath) {
        // Only the text after the last "." of the final segment is returned. Module and entity are
        // dropped.
        return AttributePath.apply(fullPath).attributeName();
    }

}
