/*
 * Holds the runtime metadata of one entity: its primitive members, its parent and child
 * associations, its inheritance links, data validations, indices and access rules, and it answers
 * permission questions from the current session's roles. A builder fills it through the add and
 * set methods before any lookups run. Each access rule is spread at registration into role sets
 * for create, delete and metadata access, and into two lists split by whether it has an XPath
 * constraint. Those lists are then filtered per role set and cached. Inherited flags such as owner
 * or changed-by are read from the topmost ancestor's model entity.
 */
package com.dravivo.basis.objectmanagement.meta.metamodel;

import com.dravivo.basis.objectmanagement.meta.datavalidation.DataValidation;
import com.dravivo.logging.ILogManager;
import com.dravivo.model.domainmodels.ModelEntity;
import com.dravivo.model.domainmodels.ModelRemoteEntitySource;
import com.dravivo.model.security.ModelSecurityLevel;
import com.dravivo.modelstorage.ProjectModelStore;
import com.dravivo.objectmanagement.meta.metamodel.IMetaObjectExt;
import com.dravivo.objectmanagement.meta.metamodel.IMetaObjectSource;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.meta.IMetaObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class MetaObject implements IMetaObjectExt
{
  private final String						moduleName;

  private final String	name;
  private final String	superName;
  private MetaObject  superObject;
  private final Boolean						persistable;
  /**
   * Every primitive on this entity, keyed by name, including ones added through addPrimitive
   * alone; declaredPrimitives holds only those registered through addDeclaredPrimitive.
   */
  private final Map<String, MetaPrimitive> primitives = new HashMap<>();
  private final Map<String, MetaPrimitive> declaredPrimitives = new HashMap<>();
  /**
   * The subset of declared primitives whose isVirtual() is false.
   */
  private final Map<String, MetaPrimitive> nonVirtualDeclaredPrimitives = new HashMap<>();

  /**
   * The association maps mirror the primitive ones: the plain maps hold every association added,
   * and the declared maps hold only those passed to the declared adders, which also feed the plain
   * maps.
   */
  private final Map<String, MetaAssociation> metaAssociationsParent = new HashMap<>();
  private final Map<String, MetaAssociation> declaredMetaAssociationsParent = new HashMap<>();
  private final Map<String, MetaAssociation> metaAssociationsChild = new HashMap<>();
  private final Map<String, MetaAssociation> declaredMetaAssociationsChild = new HashMap<>();
  private List<MetaObject>  superObjects = new ArrayList<>();
  private List<MetaObject>  subObjects = new ArrayList<>();
  private final List<DataValidation> dataValidations = new ArrayList<>();
  /**
   * Validations grouped by the name of the primitive they check; a member with no validations has
   * no entry, so a lookup for it returns null rather than an empty list.
   */
  private final Map<String, List<DataValidation>> dataValidationsByMember = new ConcurrentHashMap<>();
  private final List<MetaObjectIndex> indices = new ArrayList<>();
  /**
   * Starts as an immutable empty list until setRemotePrimaryKeyAttributes replaces it.
   */
  private List<MetaPrimitive> remotePrimaryKeyAttributes = Collections.emptyList();
  private final List<MetaObjectAccess> metaObjectAccesses = new ArrayList<>();
  private final List<MetaObjectAccess> metaObjectAccessesWithXPath = new ArrayList<>();
  private final List<MetaObjectAccess> metaObjectAccessesWithoutXPath = new ArrayList<>();
  /**
   * The union of allowed roles over all registered accesses, used by hasMetaDataAccess.
   */
  private final Set<String> allowedMetaDataRoles = new HashSet<>();
  private final Set<String> createRightsRoles = new HashSet<>();
  private final Set<String> deleteRightsRolesIgnoringXPath = new HashSet<>();
  /**
   * Caches of the filtered access lists, keyed by the session's role-name set, so two sessions
   * with equal sets such as {Admin, User} share one entry.
   */
  private final Map<Set<String>, List<MetaObjectAccess> > metaObjectAccessesWithXPathByAllowedRoles = new ConcurrentHashMap<>();
  private final Map<Set<String>, List<MetaObjectAccess> > metaObjectAccessesWithoutXPathByAllowedRoles = new ConcurrentHashMap<>();
  private final ModelEntity modelEntity;

  private short						id;
  private final Optional<IMetaObjectSource> metaObjectSource;
  private final ILogManager logManager;
  private final ProjectModelStore projectStore;

  /**
   * Only stores its arguments; members, inheritance links and accesses are supplied afterwards
   * through the setters and adders.
   */
  public MetaObject(String name, String superName, Boolean persistable, ModelEntity modelEntity, Optional<IMetaObjectSource> metaObjectSource, String moduleName, ILogManager logManager, ProjectModelStore projectStore)
  {
    this.name = name;

    this.superName = superName;
    this.persistable = persistable;

    this.modelEntity = modelEntity;
    this.metaObjectSource = metaObjectSource;
    this.moduleName = moduleName;
    this.logManager = logManager;
    this.projectStore = projectStore;
  }

  @Override
public String toString()
  {
    return String.format("[MetaObject: name=%s]",
                this.getName());
  }

  public Collection<MetaPrimitive> getMetaPrimitives()
  {
    return primitives.values();
  }

  @Override
public MetaPrimitive getMetaPrimitive(String memberName)
  {
    return primitives.get(memberName);
  }

  public Collection<MetaPrimitive> getDeclaredMetaPrimitives()
  {
    return declaredPrimitives.values();
  }

  @Override
public MetaPrimitive getDeclaredMetaPrimitive(String memberName)
  {
    return declaredPrimitives.get(memberName);
  }

  public Collection<MetaAssociation> getDeclaredMetaAssociationsChild()
  {
    return declaredMetaAssociationsChild.values();
  }

  @Override
public MetaAssociation getDeclaredMetaAssociationChild(String memberName)
  {
    return declaredMetaAssociationsChild.get(memberName);
  }

  public Collection<MetaAssociation> getDeclaredMetaAssociationsParent()
  {
    return declaredMetaAssociationsParent.values();
  }

  @Override
public MetaAssociation getDeclaredMetaAssociationParent(String memberName)
  {
    return declaredMetaAssociationsParent.get(memberName);
  }

  @Override
public Collection<MetaAssociation> getMetaAssociationsChild()
  {
    return metaAssociationsChild.values();
  }

  @Override
public MetaAssociation getMetaAssociationChild(String memberName)
  {
    return metaAssociationsChild.get(memberName);
  }

  @Override
public Collection<MetaAssociation> getMetaAssociationsParent()
  {
    return metaAssociationsParent.values();
  }

  @Override
public MetaAssociation getMetaAssociationParent(String memberName)
  {
    return metaAssociationsParent.get(memberName);
  }

  @Override
public String getName()
  {
    return this.name;
  }

  public List<MetaObject>  getSubObjects()
  {
    return this.subObjects;
  }

  @Override
public List<MetaObject>  getSuperObjects()
  {
    return this.superObjects;
  }

  /**
   * Puts by name, so a second primitive with the same name replaces the first.
   */
  public final void addPrimitive(MetaPrimitive primitive)
  {
    this.primitives.put(primitive.getName(), primitive);
  }

  /**
   * Registers the primitive as declared, as a member and, if it is not virtual, as non-virtual;
   * the three maps stay consistent only when declared primitives go through this method.
   */
  public final void addDeclaredPrimitive(MetaPrimitive primitive)
  {
    this.declaredPrimitives.put(primitive.getName(), primitive);
    this.addPrimitive(primitive);
    if (!primitive.isVirtual())
      this.nonVirtualDeclaredPrimitives.put(primitive.getName(), primitive);
  }

  public final void addDeclaredMetaAssociationChild(MetaAssociation association)
  {
    this.declaredMetaAssociationsChild.put(association.getName(), association);
    this.addMetaAssociationChild(association);
  }

  public final void addDeclaredMetaAssociationParent(MetaAssociation association)
  {
    this.declaredMetaAssociationsParent.put(association.getName(), association);
    this.addMetaAssociationParent(association);
  }

  public final void addMetaAssociationChild(MetaAssociation association)
  {
    this.metaAssociationsChild.put(association.getName(), association);
  }

  public final void addMetaAssociationParent(MetaAssociation association)
  {
    this.metaAssociationsParent.put(association.getName(), association);
  }

  public final void setSubObjects(List<MetaObject> subObjects)
  {
    this.subObjects = subObjects;
  }

  public final void setSuperObjects(List<MetaObject> superObjects)
  {
    this.superObjects = superObjects;
  }

  public final String getSuperName()
  {
    return this.superName;
  }

  /**
   * Reads the flag from the topmost ancestor's generalization, so a subtype reports whatever its
   * root entity declares.
   */
  public final boolean hasChangedByAttr()
  {
    return getHighestSuperObject().getModelEntity().getGeneralization().getHasChangedBy();
  }

  public final boolean hasChangedDateAttr()
  {
    return getHighestSuperObject().getModelEntity().getGeneralization().getHasChangedDate();
  }

  public final boolean hasCreatedDateAttr()
  {
    return getHighestSuperObject().getModelEntity().getGeneralization().getHasCreatedDate();
  }

  public final boolean hasOwnerAttr()
  {
    return getHighestSuperObject().getModelEntity().getGeneralization().getHasOwner();
  }

  @Override
public final MetaObject getSuperObject()
  {
    return this.superObject;
  }

  public final void setSuperObject(MetaObject superObject)
  {
    this.superObject = superObject;
  }

  /**
   * Takes the last entry of superObjects as the topmost ancestor, or this object when the list is
   * empty; for example, superObjects [B, A] yields A.
   */
  public final MetaObject getHighestSuperObject()
  {
    return this.superObjects.size() == 0 ? this : this.superObjects.get(this.superObjects.size() - 1);
  }

  public final Collection<MetaPrimitive> getNonVirtualDeclaredMetaPrimitives()
  {
    return this.nonVirtualDeclaredPrimitives.values();
  }

  /**
   * Appends to the flat list and to the per-member list for the validated primitive's name,
   * creating that list on first use.
   */
  public final void addDataValidation(DataValidation validation)
  {
    dataValidations.add(validation);

    String name = validation.getMetaPrimitive().getName();
    List<DataValidation> validations = dataValidationsByMember.get(name);

    if (validations == null)
    {
      validations = new ArrayList<>();

      dataValidationsByMember.put(name, validations);
    }

    validations.add(validation);
  }

  @Override
public List<DataValidation> getDataValidations()
  {
    return dataValidations;
  }

  @Override
public List<DataValidation> getDataValidationsByMember(String memberName)
  {
    return dataValidationsByMember.get(memberName);
  }

  public String getModuleName()
  {
    return moduleName;
  }

  /**
   * Folds one access rule into the role sets and split lists. Primitives and parent associations
   * must already be registered, because read members are checked against them: primitive names are
   * skipped, parent association names get the allowed roles, and any other name only logs a
   * warning.
   */
  public final void addMetaObjectAccess(MetaObjectAccess access)
  {
    // Checked only when the JVM runs with assertions enabled; a remote entity's access must list
    // no write members.
    assert (!isRemote() || access.getWriteAccessMembers().size() == 0) : "Remote entities are always read-only";

    this.metaObjectAccesses.add(access);

    if (access.isAllowCreate())
    {
      this.createRightsRoles.addAll(access.getAllowedUserRoles());
    }

    if (access.isAllowDelete())
    {
      this.deleteRightsRolesIgnoringXPath.addAll(access.getAllowedUserRoles());
    }

    this.allowedMetaDataRoles.addAll(access.getAllowedUserRoles());

    for (String memberName : access.getReadAccessMembers())
    {
      if (primitives.containsKey(memberName))
      {
        continue;
      }

      if (metaAssociationsParent.containsKey(memberName))
      {
        metaAssociationsParent.get(memberName).addAllowedRoles(access.getAllowedUserRoles());
      }
      else
      {
        logManager.getLogNode("SchemeManager").warn("Trying to configure MetaMemberAccess for non-existing member " + memberName + " in MetaObject " + name);
      }
    }

    // Only an empty constraint string marks an unconstrained rule; any other value, null included,
    // puts the rule in the XPath list.
    if ("".equals(access.getXpathConstraint()))
    {
      this.metaObjectAccessesWithoutXPath.add(access);
    }
    else
    {
      this.metaObjectAccessesWithXPath.add(access);
    }
  }

  public List<MetaObjectAccess> getMetaObjectAccesses()
  {
    return this.metaObjectAccesses;
  }

  /**
   * Returns the unconstrained rules that share at least one role with the session. The list is
   * built on the first request for that role set and reused afterwards, so all addMetaObjectAccess
   * calls need to come before the first lookup for any role set.
   */
  @Override
public List<MetaObjectAccess>  getMetaObjectAccessesWithoutXPath(IContext context)
  {
    Set<String> userRolesNames = context.getSession().getUserRolesNames();
    List<MetaObjectAccess> result = metaObjectAccessesWithoutXPathByAllowedRoles.get(userRolesNames);

    if (result == null)
    {
      result = new ArrayList<>();
      for (MetaObjectAccess access : this.metaObjectAccessesWithoutXPath)
      {
        // A false result from disjoint means the rule and the session have at least one role in
        // common.
        if (!Collections.disjoint(access.getAllowedUserRoles(), userRolesNames))
        {
          result.add(access);
        }
      }

      this.metaObjectAccessesWithoutXPathByAllowedRoles.put(userRolesNames, result);
    }

    return result;
  }

  /**
   * Same filtering and per-role-set caching as the unconstrained variant, applied to the rules
   * that have an XPath constraint.
   */
  public List<MetaObjectAccess> getMetaObjectAccessesWithXPath(IContext context)
  {
    Set<String> userRolesNames = context.getSession().getUserRolesNames();
    List<MetaObjectAccess> result = metaObjectAccessesWithXPathByAllowedRoles.get(userRolesNames);

    if (result == null)
    {
      result = new ArrayList<>();
      for (MetaObjectAccess access : this.metaObjectAccessesWithXPath)
      {
        if (!Collections.disjoint(access.getAllowedUserRoles(), userRolesNames))
        {
          result.add(access);
        }
      }

      this.metaObjectAccessesWithXPathByAllowedRoles.put(userRolesNames, result);
    }

    return result;
  }

  public List<MetaObjectIndex> getIndices()
  {
    return this.indices;
  }

  public void addIndex(MetaObjectIndex index)
  {
    this.indices.add(index);
  }

  @Override
public boolean isSubClassOf(IMetaObject object)
  {
    return isSubClassOf(object.getName());
  }

  /**
   * Walks the single superObject chain, not the superObjects list, matching by name; for example,
   * an entity whose chain reaches System.User returns true for "System.User". A null argument
   * throws IllegalArgumentException.
   */
  public boolean isSubClassOf(String other)
  {
    if (other == null)
    {
      throw new IllegalArgumentException("other should not be null");
    }
    if (this.name.equals(other))
    {
      return true;
    }
    if (superObject != null)
    {
      return superObject.isSubClassOf(other);
    }
    return false;
  }

  /**
   * For user entities under the CHECKEVERYTHING security level, the answer depends only on whether
   * the session has any grantable roles, and sudo does not apply; otherwise sudo or any overlap
   * with the create roles grants the right.
   */
  public final boolean hasCreateRights(IContext context)
  {
    if (isUser() && projectStore.getSecurity().getSecurityLevel() == ModelSecurityLevel.CHECKEVERYTHING)
    {
      return context.getSession().getGrantableRoleNames().size() > 0;
    }

    return context.isSudo() || !Collections.disjoint(this.createRightsRoles, context.getSession().getUserRolesNames());
  }

  /**
   * Ignores XPath constraints: one role shared with any rule that allows deletion is enough.
   */
  public final boolean hasDeleteRightsIgnoringXPath(IContext context)
  {
    return context.isSudo() || !Collections.disjoint(this.deleteRightsRolesIgnoringXPath, context.getSession().getUserRolesNames());
  }

  /**
   * Sudo, any of the four listed system entities, or any role shared with allowedMetaDataRoles
   * grants access.
   */
  public boolean hasMetaDataAccess(IContext context)
  {
    return context.isSudo() || "System.User".equals(this.getName()) || "System.UserRole".equals(this.getName()) || "System.Image".equals(this.getName()) || "System.FileDocument".equals(this.getName()) || !Collections.disjoint(this.allowedMetaDataRoles, context.getSession().getUserRolesNames());
  }

  public ModelEntity getModelEntity()
  {
    return this.modelEntity;
  }

  public UUID getModelGUID()
  {
    return this.modelEntity.getDataStorageGuid();
  }

  @Override
public short getId()
  {
    return this.id;
  }

  public void setId(short id)
  {
    this.id = id;
  }

  @Override
public Boolean isPersistable()
  {
    return this.persistable;
  }

  @Override
public boolean isRemote()
  {
    // True when the model entity's source is a ModelRemoteEntitySource; a null source gives false.
    return (Object) this.modelEntity.getSource() instanceof ModelRemoteEntitySource;
  }

  @Deprecated
  public String getRemoteSource()
  {
    return this.modelEntity.getSource().getSourceType();
  }

  public Optional<IMetaObjectSource> getSource()
  {
    return this.metaObjectSource;
  }

  public void setRemotePrimaryKeyAttributes(List<MetaPrimitive> remotePrimaryKeyAttributes)
  {
    this.remotePrimaryKeyAttributes = remotePrimaryKeyAttributes;
  }

  public List<MetaPrimitive> getRemotePrimaryKeyAttributes()
  {
    return this.remotePrimaryKeyAttributes;
  }

  /**
   * Covers System.User itself and any entity whose superObject chain reaches it.
   */
  public boolean isUser()
  {
    return isSubClassOf("System.User");
  }

  @Override
public boolean isFileDocument()
  {
    return isSubClassOf("System.FileDocument");
  }

  /**
   * A missing source counts as countable; otherwise the source decides.
   */
  public boolean isCountable() {
    if (this.modelEntity.getSource() == null)
    {
      return true;//default is countable if source is null
    }
    return this.modelEntity.getSource().isCountable();
  }
}
