/*
 * Builds and fills objects using the model scheme, with the model store, connection bus, logger
 * and scheme supplied by concrete subclasses. setAutoNumbersTokensAndTimeZone prepares a new
 * object: it fetches the next autonumbers over the bus, resolves token defaults and gives users a
 * default time zone. setMemberValue copies one database column into a member, turns nested tables
 * into referenced objects through getInstance, and then sets the member's set state. The lookup
 * methods pass through to the scheme and turn invalid input or null results into exceptions.
 */
package com.dravivo.basis.objectmanagement;

import com.dravivo.basis.action.Context;
import com.dravivo.basis.component.LocalComponent;
import com.dravivo.basis.conf.Tokens;
import com.dravivo.basis.connectionbus.ConnectionBus;
import com.dravivo.basis.connectionbus.TokenResolver;
import com.dravivo.basis.connectionbus.data.DataRow;
import com.dravivo.basis.connectionbus.data.DataTable;
import com.dravivo.basis.connectionbus.requests.types.GetRequest;
import com.dravivo.basis.objectmanagement.member.DravivoHashStringImpl;
import com.dravivo.basis.objectmanagement.meta.metamodel.MetaAssociation;
import com.dravivo.basis.objectmanagement.meta.metamodel.MetaObject;
import com.dravivo.core.CoreException;
import com.dravivo.core.CoreRuntimeException;
import com.dravivo.core.objectmanagement.member.DravivoObjectReference;
import com.dravivo.core.objectmanagement.member.DravivoObjectReferenceSet;
import com.dravivo.logging.ILogManager;
import com.dravivo.logging.ILogNode;
import com.dravivo.modelstorage.ProjectModelStore;
import com.dravivo.modelstorage.time.TimeZoneSettings;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;
import com.dravivo.systemwideinterfaces.core.IDravivoObjectMember;
import com.dravivo.systemwideinterfaces.core.meta.IMetaObject;
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Future;

/**
 * Builds and fills DravivoObjects from the model scheme and from database rows fetched over the
 * connection bus.
 */
abstract class SchemeManagerImplBase implements SchemeManager {
   protected abstract ProjectModelStore getProjectModelStore();

   protected abstract ConnectionBus getConnectionBus();

   protected abstract ILogManager getLogManager();

   protected ILogNode getLogger(String name) {
      return this.getLogManager().getLogNode(name);
   }

   protected abstract Scheme getScheme();

   /**
    * Only StoredValue primitives are handled. Writes go through sudo clones, so the caller's
    * member access does not restrict them.
    */
   public DravivoObject setAutoNumbersTokensAndTimeZone(DravivoObject object, Context context, LocalComponent component, TimeZoneSettings timeZoneSettings) {
      if (object == null) {
         throw new IllegalArgumentException("Object should not be null");
      } else if (context == null) {
         throw new IllegalArgumentException("Context should not be null");
      } else {
         String type = object.getType();
         MetaObject metaObject = this.getScheme().getMetaObject(type);
         Iterator primitives = metaObject.getMetaPrimitives().iterator();

         while(primitives.hasNext()) {
            IMetaPrimitive metaPrimitive = (IMetaPrimitive)primitives.next();
            if (metaPrimitive.getValueType() == IMetaPrimitive.ValueType.StoredValue) {
               if (metaPrimitive.getType().equals(IMetaPrimitive.PrimitiveType.AutoNumber)) {
                  try {
                     GetRequest req = this.getConnectionBus().createAutoNumberNextValueGetRequest(metaObject.getName(), metaPrimitive.getName());
                     // Blocks on the future until the bus answers. The request runs in a fresh
                     // system context instead of the caller's context.
                     DataTable dataTable = this.getConnectionBus().doRequest(component.createSystemContext(), req).get();
                     // Takes the first row's first column. An empty result throws, which the catch
                     // below wraps with the object type.
                     Number value = (Number)((DataRow)dataTable.getRows().get(0)).getValue((IContext)null, 0);
                     if (value != null) {
                        ((DravivoObjectMember)object.getMember(context.createSudoClone(), metaPrimitive.getName())).setInitialValue(value.longValue());
                     }
                  } catch (Exception e) {
                     throw new CoreRuntimeException("Failed to retrieve autonumber value for object '" + type + "'", e);
                  }
               }

               // Only a default that is wholly one token, starting with "[%" and ending with "%]",
               // is resolved.
               String defaultValue = metaPrimitive.getDefaultValue();
               IMetaPrimitive.ValueType valueType = metaPrimitive.getValueType();
               boolean hasMappedOrStoredValue = valueType == IMetaPrimitive.ValueType.StoredValue || valueType == IMetaPrimitive.ValueType.MappedValue;
               if (hasMappedOrStoredValue && defaultValue.startsWith("[%") && defaultValue.endsWith("%]")) {
                  TokenResolver.TokenValue tv = Tokens.resolveTokens(component, context, defaultValue);
                  // A date token is stored through getTime, and any other token is stored as its
                  // raw value. Validation is skipped, and unlike the autonumber this marks the
                  // member CHANGED.
                  Object value = (Object) tv instanceof TokenResolver.DateValue ? ((TokenResolver.DateValue) (Object) tv).value().getTime() : tv.value();
                  ((DravivoObjectMember)object.getMember(context.createSudoClone(), metaPrimitive.getName())).setValue(context.createSudoClone(), value, false);
               }
            }
         }

         // The test uses the top of the inheritance chain, so subtypes of System.User also get the
         // default time zone when one exists.
         if (metaObject.getHighestSuperObject().getName().equals("System.User")) {
            IDravivoObject timeZoneObject = timeZoneSettings.getDefaultTimeZoneObject(context, component.core());
            if (timeZoneObject != null) {
               ((DravivoObjectMember)object.getMember(context.createSudoClone(), "System.User_TimeZone")).setValue(context.createSudoClone(), timeZoneObject.getId(), false);
            }
         }

         return object;
      }
   }

   /**
    * Looks up the member's name first, then the table-qualified name. For example, member "Name"
    * with specific table "Shop.Customer" becomes "Shop.Customer.Name". If neither column exists,
    * the member is left untouched, including its set state.
    */
   protected void setMemberValue(IContext context, IContext serverContext, DravivoObject dravivoObject, DataRow row, DravivoObjectMember<?> memb) throws CoreException {
      String columnName = memb.getName();
      if (!row.getSchema().hasColumn(columnName)) {
         columnName = row.getSpecificTableName() + "." + columnName;
      }

      if (row.getSchema().hasColumn(columnName)) {
         Object value = row.getValue(serverContext, row.getColumnIndex(columnName));
         DravivoObjectMember member = memb;
         // A nested table holds rows of referenced objects. Each row becomes an object through
         // getInstance, and its identifier is linked to that object before being stored.
         if (value instanceof DataTable) {
            DataTable dataTable = (DataTable)value;
            if (memb instanceof DravivoObjectReference) {
               if (dataTable.getRows().size() > 0) {
                  IDravivoObject reference = this.getInstance(context, (DataRow)dataTable.getRows().get(0));
                  IDravivoIdentifier refID = reference.getId();
                  ((DravivoIdentifier)refID).setObject(reference);
                  member.setInitialValue(refID);
                  // Extra rows are only logged; the first row is kept.
                  if (dataTable.getRows().size() != 1) {
                     this.getLogger("SchemeManager").error("Only 1 DravivoObject can be stored in a DravivoObjectReference, objecttype: '" + dravivoObject.getType() + "' membername: '" + memb.getName() + "'");
                  }
               } else {
                  // An empty table for a single reference sets no value, and clearing value makes
                  // the member NOT_SET below.
                  value = null;
               }
            } else {
               // A nested table is accepted only for single references and reference sets. Any
               // other member fails with a checked CoreException.
               if (!(memb instanceof DravivoObjectReferenceSet)) {
                  throw new CoreException("Cannot set DataTable values for a primitive member ('" + memb.getName() + "' of object type '" + dravivoObject.getType() + "')");
               }

               // An empty table gives an empty list. value still holds the non-null table, so the
               // member is marked SET.
               List<IDravivoIdentifier> idList = new ArrayList();
               Iterator rows = dataTable.getRows().iterator();

               while(rows.hasNext()) {
                  DataRow referenceRow = (DataRow)rows.next();
                  IDravivoObject referenceObject = this.getInstance(context, referenceRow);
                  IDravivoIdentifier refObjId = referenceObject.getId();
                  ((DravivoIdentifier)refObjId).setObject(referenceObject);
                  idList.add(refObjId);
               }

               member.setInitialValue(idList);
            }
         } else if (memb instanceof DravivoObjectReference) {
            // A plain list for a reference takes its first element. An empty list sets nothing,
            // yet the member is still marked SET because the list is non-null.
            if (value instanceof List) {
               List table = (List)value;
               if (table.size() > 0) {
                  member.setInitialValue(table.get(0));
               }
            } else {
               member.setInitialValue(value);
            }
         } else if (memb instanceof DravivoHashStringImpl) {
            ((DravivoHashStringImpl)memb).setInitialHash((String)value);
         } else {
            member.setInitialValue(value);
         }

         // This overrides the state setInitialValue chose. A virtual member is always SET, and an
         // empty string counts as unset for stored members.
         if ((value == null || "".equals(value)) && !memb.isVirtual()) {
            memb.setMemberValueState(IDravivoObjectMember.MemberValueState.NOT_SET);
         } else {
            memb.setMemberValueState(IDravivoObjectMember.MemberValueState.SET);
         }
      }

   }

   public boolean isSubClassOf(String objectType, String superType) {
      return this.getScheme().isSubClassOf(objectType, superType);
   }

   /**
    * Resolves the entity id to its type name first, so the checks in getObjectType apply.
    */
   public boolean isSubClassOf(String objectType, Short entityId) {
      return this.isSubClassOf(objectType, this.getObjectType(entityId));
   }

   public String getObjectType(Short entityId) {
      // Zero is rejected. A null id fails while being unboxed for the comparison.
      if (entityId == 0) {
         throw new IllegalArgumentException("Entity id should be not zero");
      } else {
         MetaObject metaObject = this.getScheme().getMetaObject(entityId);
         if (metaObject == null) {
            throw new CoreRuntimeException("The provided entity id '" + entityId + "' has no corresponding meta object name");
         } else {
            return metaObject.getName();
         }
      }
   }

   /**
    * Unlike getSubNames, an unknown name here raises the checked CoreException.
    */
   public List<String> getSuperNames(String metaObjectName) throws CoreException {
      if (metaObjectName == null) {
         throw new IllegalArgumentException("Meta object name should not be null");
      } else {
         List<String> supers = this.getScheme().getSuperNames(metaObjectName);
         if (supers == null) {
            throw new CoreException("The given meta object name is not valid, no object is registered with the type '" + metaObjectName + "'");
         } else {
            return supers;
         }
      }
   }

   public List<String> getSubNames(String metaObjectName) {
      if (metaObjectName == null) {
         throw new IllegalArgumentException("Meta object name should not be null");
      } else {
         List<String> subNames = this.getScheme().getSubNames(metaObjectName);
         if (subNames == null) {
            throw new CoreRuntimeException("The given meta object name is not valid, no object is registered with the type '" + metaObjectName + "'");
         } else {
            return subNames;
         }
      }
   }

   /**
    * Null or empty names raise IllegalArgumentException. Unknown names raise CoreRuntimeException,
    * so a null is never returned.
    */
   public MetaObject getMetaObject(String metaObjectName) {
      if (metaObjectName != null && !metaObjectName.isEmpty()) {
         MetaObject metaObject = this.getScheme().getMetaObject(metaObjectName);
         if (metaObject == null) {
            throw new CoreRuntimeException("'" + metaObjectName + "' is not a valid entity");
         } else {
            return metaObject;
         }
      } else {
         throw new IllegalArgumentException("Meta object name should not be null or empty");
      }
   }

   /**
    * Expects "Module.Entity.Attribute": "Sales.Order.Total" looks up entity "Sales.Order" and
    * returns its "Total" primitive. Fewer than three parts throws ArrayIndexOutOfBoundsException,
    * and any parts after the third are ignored.
    */
   public IMetaPrimitive getMetaPrimitive(String primitiveName) {
      String[] nameParts = primitiveName.split("\\.");
      IMetaObject metaObject = this.getMetaObject(nameParts[0] + '.' + nameParts[1]);
      return metaObject.getMetaPrimitive(nameParts[2]);
   }

   public Iterable<?> getMetaObjects() {
      return this.getScheme().getMetaobjects();
   }

   public Iterable<?> getMetaAssociations() {
      return this.getScheme().getAssociations();
   }

   /**
    * Returns the scheme's result directly, without the null check the other lookups add.
    */
   public MetaAssociation getMetaAssociation(String associationName) {
      return this.getScheme().getMetaAssociation(associationName);
   }
}
