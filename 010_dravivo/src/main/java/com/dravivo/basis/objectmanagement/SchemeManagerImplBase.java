/*
 * Builds object instances from cached prototype objects held by the scheme and applies access
 * rights from meta object access lists to them. A type name gives a blank clone after a
 * create-rights check, while a DataRow gives a clone whose identifier and stored members are
 * filled from the row. Referenced rows are turned into objects by recursing back into the same
 * method. Subclasses supply the model store, bus, scheme and log manager, and decide read, write
 * and delete access from the access lists. The remaining methods look up meta objects and type
 * names in the scheme and turn missing entries into exceptions.
 */
package com.dravivo.basis.objectmanagement;

import com.dravivo.basis.action.Context;
import com.dravivo.basis.component.LocalComponent;
import com.dravivo.basis.conf.Tokens;
import com.dravivo.basis.connectionbus.ConnectionBus;
import com.dravivo.basis.connectionbus.data.DataRow;
import com.dravivo.basis.connectionbus.data.DataTable;
import com.dravivo.basis.connectionbus.requests.types.GetRequest;
import com.dravivo.basis.connectionbus.requests.types.IdentifierGetRequest;
import com.dravivo.basis.objectmanagement.member.DravivoHashStringImpl;
import com.dravivo.basis.objectmanagement.meta.metamodel.MetaAssociation;
import com.dravivo.basis.objectmanagement.meta.metamodel.MetaObject;
import com.dravivo.core.CoreException;
import com.dravivo.core.CoreRuntimeException;
import com.dravivo.core.objectmanagement.SecurityRuntimeException;
import com.dravivo.core.objectmanagement.member.DravivoObjectReference;
import com.dravivo.core.objectmanagement.member.DravivoObjectReferenceSet;
import com.dravivo.logging.ILogManager;
import com.dravivo.logging.ILogNode;
import com.dravivo.model.security.ModelSecurityLevel;
import com.dravivo.modelstorage.ProjectModelStore;
import com.dravivo.systemwideinterfaces.DravivoRuntimeException;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;
import com.dravivo.systemwideinterfaces.core.IDravivoObjectMember;
import com.dravivo.systemwideinterfaces.core.meta.IMetaObject;
import com.dravivo.systemwideinterfaces.core.meta.IMetaObjectAccess;
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive;
import com.dravivo.util.timezone.TimeZoneUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import scala.jdk.javaapi.CollectionConverters;

/**
 * Base implementation of {@link SchemeManager} that creates object instances from the model scheme
 * and applies access rights to them.
 */
abstract class SchemeManagerImplBase implements SchemeManager {

    /**
     * Read only when an object has no access list, to decide its delete rights from the model's
     * security level.
     */
    protected abstract ProjectModelStore getProjectModelStore();


    /**
     * Serves auto number requests and rights-only identifier requests.
     */
    protected abstract ConnectionBus getConnectionBus();

    /**
     * {@link Scheme} contains info on the model structure.
     */
    protected abstract Scheme getScheme();

    protected abstract ILogManager getLogManager();

    /**
     * Resolves the node on every call, for example "Core" for denied creations and "SchemeManager"
     * for member errors.
     */
    protected ILogNode getLogger(String string) {
        return this.getLogManager().getLogNode(string);
    }

    /**
     * Initialize access rights and privacy for a DravivoObjectMember
     */
    private void initializeSecurity(IContext context, DataRow dataRow, DravivoObjectMember<?> member) {
        // The column is first looked up by the bare member name and then by the name qualified
        // with the row's specific table, for example "Name" and then "<table>.Name".
        String name = member.getName();

        if (!dataRow.getSchema().hasColumn(name)) name = dataRow.getSpecificTableName() + "." + name;

        // Members backed by a column take per-column rights from the row, but system sessions skip
        // this and keep the clone's access. Virtual members and members with no column fall back
        // to the row's access list.
        if (!member.isVirtual() && dataRow.getSchema().hasColumn(name)) {
            if (!context.getSession().isSystemSession()) {
                member.setReadAccess(context, dataRow.hasReadAccess(dataRow.getColumnIndex(name)));
                member.setWriteAccess(context, dataRow.hasWriteAccess(dataRow.getColumnIndex(name)));
            }
        } else {
            setMemberAccess(context, member, dataRow.getMetaObjectAccessList());
        }
    }

    @Override
    public DravivoObject getInstance(IContext context, String objectType) throws CoreException {
        // Throws CoreRuntimeException for a null, empty or unknown type before any rights are
        // checked.
        MetaObject meta = this.getMetaObject(objectType);

        // Sudo contexts bypass the create-rights check. A denial is logged as a warning before it
        // is thrown.
        if (!context.isSudo() && !meta.hasCreateRights(context)) {
            var message = "User '" + context.getSession().getUserName() + "' attempted to create an object of type '" + meta.getName() + "', but does not have the required permissions";
            this.getLogger("Core").warn(message);
            throw new SecurityRuntimeException(message);
        }

        DravivoObject dravivoObject = this.getScheme().getDravivoObjectsByName().get(objectType);

        try {
            // The caller gets a clone, so changes to the result are made on the copy rather than
            // on the scheme's cached prototype.
            DravivoObject result = (DravivoObject) dravivoObject.clone();

            if (!context.getSession().isSystemSession()) {
                result.initializeSecurity(context);
            }

            // The state is set only after security has been initialised, so a clone that fails
            // never reaches INSTANTIATED.
            result.setState(IDravivoObject.ObjectState.INSTANTIATED);

            return result;
        } catch (CloneNotSupportedException e) {
            throw new CoreException("Cloning DravivoObject of type '" + objectType + "' failed", e);
        }
    }

    @Override
    public DravivoObject getInstance(IContext context, DataRow dataRow) throws CoreException {
        if (dataRow == null) throw new IllegalArgumentException("Data row should not be null");

        // The prototype is chosen by the row's specific table name, so a row read for a subtype
        // yields an object of that subtype.
        DravivoObject dravivoObject = this.getScheme().getDravivoObjectsByName().get(dataRow.getSpecificTableName());
        DravivoObject result;
        try {
            //clone new object and add members from cached instance
            result = (DravivoObject) dravivoObject.clone();
        } catch (CloneNotSupportedException e) {
            throw new CoreException("Cloning DravivoObject of type '" + dataRow.getSpecificTableName() + "' failed", e);
        }

        // Delete rights come from the row's access list; sudo callers keep the prototype's delete
        // rights.
        if (!context.isSudo()) {
            this.setObjectAccess(result, dataRow.getMetaObjectAccessList());
        }

        // The sudo clone lists and reads members so that member security cannot hide them while
        // they are filled. The original context is still passed on, so referenced rows are built
        // under the caller's rights.
        IContext sudoContext = context.createSudoClone();

        // The primary key must already be an IDravivoIdentifier; any other type fails the cast.
        result.setId((IDravivoIdentifier) dataRow.getPrimaryKeyValue());

        // Virtual members have no stored value to copy, so only stored members are filled here.
        for (Object memberObject : result.getMembers(sudoContext).values()) {
            DravivoObjectMember<?> member = (DravivoObjectMember<?>) memberObject;

            if (!member.isVirtual()) {
                setMemberValue(context, sudoContext, result, dataRow, member);
            }
        }

        // Member rights are applied in a second pass, only after every stored value has been set,
        // and never for sudo callers.
        if (!context.isSudo()) {
            for (Object memberObject : result.getMembers(sudoContext).values()) {
                DravivoObjectMember<?> member = (DravivoObjectMember<?>) memberObject;
                initializeSecurity(context, dataRow, member);
            }
        }

        return result;
    }


    /**
     * Prepares a new object before it is stored, working only on primitives with a StoredValue
     * value type. Each AutoNumber primitive gets its next value from the bus, and each default
     * written as a "[%...%]" token is resolved and written to the member. The object is changed in
     * place and returned.
     */
    @Override
    public DravivoObject setAutoNumbersTokensAndTimeZone(DravivoObject sourceObject, Context context, LocalComponent component) {
        if (sourceObject == null) throw new IllegalArgumentException("Object should not be null");
        if (context == null) throw new IllegalArgumentException("Context should not be null");

        final String objectType = sourceObject.getType();
        Scheme scheme = getScheme();
        MetaObject metaobject = scheme.getMetaObject(objectType);

        for (IMetaPrimitive primitive : metaobject.getMetaPrimitives()) {
            if (primitive.getValueType() != IMetaPrimitive.ValueType.StoredValue) continue;

            // The next value is requested under the component's system context and read from the
            // first column of the first row. A null value leaves the member untouched. Any
            // failure, including an empty result table, is wrapped in CoreRuntimeException.
            if (primitive.getType().equals(IMetaPrimitive.PrimitiveType.AutoNumber)) {
                try {
                    GetRequest request = getConnectionBus().createAutoNumberNextValueGetRequest(metaobject.getName(), primitive.getName());
                    DataTable antable = (DataTable) getConnectionBus().doRequest(component.createSystemContext(), request).get();

                    Number autoNumber = (Number) ((DataRow) antable.getRows().get(0)).getValue(null, 0);
                    if (autoNumber != null) {
                        ((DravivoObjectMember<Number>) sourceObject.getMember(context.createSudoClone(), primitive.getName())).setInitialValue(autoNumber.longValue());
                    }

                } catch (Exception e) {
                    throw new CoreRuntimeException("Failed to retrieve autonumber value for object '" + objectType + "'", e);
                }
            }

            String defaultValue = primitive.getDefaultValue();

            if (primitive.getValueType() == IMetaPrimitive.ValueType.StoredValue) {
                // Only defaults wrapped in "[%" and "%]" are resolved. A resolved date is stored
                // as the number returned by its getTime(), and other tokens are stored as their
                // plain value.
                if (defaultValue.startsWith("[%") && defaultValue.endsWith("%]")) {
                    Tokens.TokenValue value = Tokens.resolveTokens(component, context, defaultValue);
                    Object result = value instanceof Tokens.DateValue ? ((Tokens.DateValue) value).value().getTime() : value.value();
                    ((DravivoObjectMember<Object>) sourceObject.getMember(context.createSudoClone(), primitive.getName())).setValue(context.createSudoClone(), result, false);
                }
            }
        }

        // Objects whose topmost super object is System.User get the default time zone's
        // identifier, but only when a default time zone object exists.
        if (metaobject.getHighestSuperObject().getName().equals("System.User")) {
            IDravivoObject defaultUser = TimeZoneUtil.getDefaultTimeZoneObject(context, component);
            if (defaultUser != null) {
                sourceObject.getMember(context.createSudoClone(), "System.User_TimeZone").setValue(context.createSudoClone(), defaultUser.getId(), false);
            }
        }

        return sourceObject;
    }

    /**
     * Recomputes the delete rights of an existing object and the read and write access of each of
     * its members. Access rules with an XPath depend on stored data, so in that case the rights
     * are fetched from the bus. Otherwise the rules without an XPath are taken straight from the
     * meta object.
     */
    @Override
    public void retrieveAndSetObjectAccess(IContext context, DravivoObject object) {
        Collection<IMetaObjectAccess> metaObjectAccessList;
        if (object.getMetaObject().getMetaObjectAccessesWithXPath(context).size() == 0) {
            metaObjectAccessList = getMetaobjectAccessListAsCollection(object, context);
        } else {
            final IdentifierGetRequest request = getConnectionBus().createIdentifierGetRequest();

            // The request carries only this object's identifier, and the first returned row
            // supplies the access list. Any Throwable, including an empty result, becomes a
            // DravivoRuntimeException.
            request.addIdentifier(object.getId());
            //Only the rights are retrieved
            request.setRetrieveOnlyRights(true);

            try {
                DataTable objectTable = (DataTable) getConnectionBus().doRequest(context, request).get();

                DataRow dataRow = (DataRow) objectTable.getRows().get(0);
                metaObjectAccessList = dataRow.getMetaObjectAccessList();
            } catch (Throwable e) {
                throw new DravivoRuntimeException("Object access cannot be retrieved.", e);
            }
        }

        setObjectAccess(object, metaObjectAccessList);

        for (Object memberObject : object.getMembers(context.createSudoClone()).values()) {
            DravivoObjectMember<?> member = (DravivoObjectMember<?>) memberObject;
            setMemberAccess(context, member, metaObjectAccessList);
        }
    }

    private static Collection<IMetaObjectAccess> getMetaobjectAccessListAsCollection(DravivoObject object, IContext context) {

        Collection<IMetaObjectAccess> metaObjectAccessList;
        // The cast goes through the raw Collection type to change the element type of the returned
        // collection.
        metaObjectAccessList = (Collection<IMetaObjectAccess>) (Collection) ((IMetaObject) object.getMetaObject()).getMetaObjectAccessesWithoutXPath(context);
        return metaObjectAccessList;
    }

    private void setObjectAccess(DravivoObject object, Collection<IMetaObjectAccess> metaObjectAccessList) {
        if (metaObjectAccessList != null) {
            // The Java collection is converted to a Scala Iterable so the subclass can decide
            // delete rights from it.
            object.setDeleteRights(providesDeleteAccess(CollectionConverters.asScala(metaObjectAccessList)));
        } else {//Without an access list, deletion is allowed unless every access is checked
            // For example, any security level other than CHECKEVERYTHING gives true here.
            boolean checkSecurity = this.getProjectModelStore().getSecurity().getSecurityLevel() != ModelSecurityLevel.CHECKEVERYTHING;
            object.setDeleteRights(checkSecurity);
        }
    }

    private void setMemberAccess(IContext context, DravivoObjectMember<?> member, Collection<IMetaObjectAccess> metaObjectAccessList) {
        // A null list leaves the member's read and write access exactly as they were.
        if (metaObjectAccessList != null) {
            var metaObjectAccesses = CollectionConverters.asScala(metaObjectAccessList);

            member.setReadAccess(context, providesReadAccess(member.getName(), metaObjectAccesses));
            member.setWriteAccess(context, providesWriteAccess(member.getName(), metaObjectAccesses));
        }
    }

    /**
     * Decide member and object rights from the access list; read and write are asked per member
     * name.
     */
    protected abstract boolean providesReadAccess(String name, scala.collection.Iterable<IMetaObjectAccess> metaObjectAccesses);

    protected abstract boolean providesWriteAccess(String name, scala.collection.Iterable<IMetaObjectAccess> metaObjectAccesses);

    protected abstract boolean providesDeleteAccess(scala.collection.Iterable<IMetaObjectAccess> metaObjectAccesses);

    /**
     * Set the member value from a DataRow.
     */
    private void setMemberValue(IContext context, IContext sudoContext, DravivoObject result, DataRow dataRow, DravivoObjectMember<?> member) throws CoreException {
        String memberName = member.getName();

        // Uses the same bare-then-qualified column lookup as initializeSecurity. A member with no
        // matching column is left untouched, including its value state.
        if (!dataRow.getSchema().hasColumn(memberName)) memberName = dataRow.getSpecificTableName() + "." + memberName;

        if (dataRow.getSchema().hasColumn(memberName)) {
            // The value is read under the sudo context so that column security cannot hide it
            // while the member is filled.
            Object value = dataRow.getValue(sudoContext, dataRow.getColumnIndex(memberName));

            DravivoObjectMember<Object> objectMember = (DravivoObjectMember<Object>) member;

            // A DataTable value holds the rows of referenced objects. Each row is built
            // recursively with the caller's context, and the built object is attached to its
            // identifier.
            if (value instanceof DataTable) {
                DataTable dataTable = (DataTable) value;

                if (member instanceof DravivoObjectReference) {
                    // A single reference takes only the first row, and extra rows are logged as an
                    // error rather than thrown. An empty table sets no initial value and marks the
                    // member NOT_SET.
                    if (dataTable.getRows().size() > 0) {
                        DataRow memberRow = (DataRow) dataTable.getRows().get(0);
                        DravivoObject memberInstance = (DravivoObject) getInstance(context, memberRow);

                        IDravivoIdentifier id = memberInstance.getId();
                        id.setObject(memberInstance);
                        objectMember.setInitialValue(id);

                        if (dataTable.getRows().size() != 1)
                            this.getLogger("SchemeManager").error("Only 1 DravivoObject can be stored in a DravivoObjectReference, objecttype: '" + result.getType() + "' membername: '" + member.getName() + "'");
                    } else value = null;
                } else if (member instanceof DravivoObjectReferenceSet) {
                    ArrayList<IDravivoIdentifier> referenceSet = new ArrayList<>();

                    // A reference set keeps every row in table order; an empty table yields an
                    // empty list whose member is still marked SET.
                    for (final DataRow memberRow : (List<DataRow>) (List) dataTable.getRows()) {
                        DravivoObject memberObject = (DravivoObject) getInstance(context, memberRow);

                        IDravivoIdentifier memberObjectId = memberObject.getId();
                        memberObjectId.setObject(memberObject);

                        referenceSet.add(memberObjectId);
                    }

                    objectMember.setInitialValue(referenceSet);
                } else {
                    // A primitive member cannot take nested rows, so this case stops the whole
                    // instance build.
                    throw new CoreException("Cannot set DataTable values for a primitive member ('" + member.getName() + "' of object type '" + result.getType() + "')");
                }
            } else if (member instanceof DravivoObjectReference) {
                // A reference given as a plain list keeps only its first element. For example, [7,
                // 9] sets 7, and an empty list sets nothing.
                if (value instanceof List) {
                    @SuppressWarnings("rawtypes")
                    List values = (List) value;

                    if (values.size() > 0)
                        objectMember.setInitialValue(values.get(0));
                } else {
                    objectMember.setInitialValue(value);
                }
            } else if (member instanceof DravivoHashStringImpl) {
                ((DravivoHashStringImpl) member).setInitialHash((String) value);
            } else { // For all other types
                // Hashed string members take the raw value as a hash, and every other member
                // stores the value unchanged.
                objectMember.setInitialValue(value);
            }

            // A null value or an empty string marks the member NOT_SET, and any other value marks
            // it SET. For example, 0 or false counts as SET.
            if (member.isVirtual()) {
                member.setMemberValueState(IDravivoObjectMember.MemberValueState.SET);
            } else if (value == null || "".equals(value)) {
                member.setMemberValueState(IDravivoObjectMember.MemberValueState.NOT_SET);
            } else { // Value is set
                member.setMemberValueState(IDravivoObjectMember.MemberValueState.SET);
            }
        }
    }

    @Override
    public boolean isSubClassOf(String anObjectType, String objectType) {
        return this.getScheme().isSubClassOf(anObjectType, objectType);
    }

    @Override
    public boolean isSubClassOf(String objectType, Short entityId) {
        // The entity id is first turned into a type name, which throws for zero or for an unknown
        // id.
        return isSubClassOf(objectType, getObjectType(entityId));
    }

    @Override
    public String getObjectType(Short entityId) {
        // Zero is rejected before the scheme is consulted.
        if (entityId == 0) throw new IllegalArgumentException("Entity id should be not zero");

        Scheme scheme = this.getScheme();
        MetaObject metaObject = scheme.getMetaObject(entityId);

        if (metaObject == null)
            throw new CoreRuntimeException("The provided entity id '" + entityId + "' has no corresponding meta object name");

        return metaObject.getName();
    }

    @Override
    public List<String> getSuperNames(String metaObjectName) throws CoreException {
        if (metaObjectName == null) throw new IllegalArgumentException("Meta object name should not be null");

        // A null from the scheme means the name is unknown, which is reported as a checked
        // CoreException. getSubNames reports the same case with an unchecked exception.
        List<String> superNames = this.getScheme().getSuperNames(metaObjectName);

        if (superNames == null) {
            throw new CoreException("The given meta object name is not valid, no object is registered with the type '" + metaObjectName + "'");
        } else {
            return superNames;
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public List<String> getSubNames(String metaObjectName) {
        if (metaObjectName == null) throw new IllegalArgumentException("Meta object name should not be null");

        @SuppressWarnings("rawtypes")
        List subNames = this.getScheme().getSubNames(metaObjectName);

        if (subNames == null) {
            throw new CoreRuntimeException("The given meta object name is not valid, no object is registered with the type '" + metaObjectName + "'");
        } else {
            return subNames;
        }
    }

    @Override
    public MetaObject getMetaObject(String name) {
        if (name == null || name.isEmpty())
            throw new IllegalArgumentException("Meta object name should not be null or empty");

        MetaObject result = this.getScheme().getMetaObject(name);

        if (result == null) {
            throw new CoreRuntimeException("'" + name + "' is not a valid entity");
        } else {
            return result;
        }
    }

    @Override
    public MetaObject getMetaObject(long identifier) {
        // The entity id is taken out of the long identifier, and zero is rejected as invalid.
        short entityId = DravivoIdentifier.getEntityId(identifier);

        if (entityId == 0) throw new IllegalArgumentException("Entity id should be not zero");

        Scheme scheme = this.getScheme();
        MetaObject metaObject = scheme.getMetaObject(Short.valueOf(entityId));

        if (metaObject == null)
            throw new CoreRuntimeException("The provided entity id '" + entityId + "' has no corresponding meta object name");

        return metaObject;
    }

    @Override
    public IMetaPrimitive getMetaPrimitive(String qualifiedName) {
        // The first two dot-separated parts name the object and the third names the primitive. For
        // example, "A.B.C" looks up primitive "C" on "A.B". Parts after the third are ignored, and
        // fewer than three parts fail with an index exception.
        String[] components = qualifiedName.split("\\.");

        IMetaObject parent = this.getMetaObject(components[0] + '.' + components[1]);
        return parent.getMetaPrimitive(components[2]);
    }

    @Override
    public Iterable<?> getMetaObjects() {
        return this.getScheme().getMetaobjects();
    }

    @Override
    public Iterable<?> getMetaAssociations() {
        return this.getScheme().getAssociations();
    }

    @Override
    public MetaAssociation getMetaAssociation(String association) {
        return this.getScheme().getMetaAssociation(association);
    }

    @Override
    public Iterable<IDravivoObject> getAllDravivoObjects() {
        // Each prototype is cloned. A clone that fails is logged and skipped, so the list can be
        // shorter than the scheme's map.
        List<IDravivoObject> result = new ArrayList<>(this.getScheme().getDravivoObjectsByName().size());

        for (DravivoObject dravivoObject : this.getScheme().getDravivoObjectsByName().values()) {
            try {
                result.add((DravivoObject) dravivoObject.clone());
            } catch (CloneNotSupportedException e) {
                this.getLogger("SchemeManager").error("Cannot clone DravivoObject: ", e);
            }
        }

        return result;
    }
}
