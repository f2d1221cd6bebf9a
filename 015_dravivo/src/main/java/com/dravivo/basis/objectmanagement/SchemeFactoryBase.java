/*
 * Builds the runtime metadata scheme from the domain model. Entities become MetaObjects, and model
 * associations plus the implicit owner and changedBy references become MetaAssociations. Indexes,
 * validation rules and access rights are then attached to them. Subclasses call the protected
 * initialize methods in turn, passing along the shared name-to-MetaObject map, and later steps
 * depend on earlier ones: sub names need the super-name map, association inheritance needs the
 * parent/child registration and the super objects, and security reads super objects, sub objects
 * and parent-side associations. Model data comes from the component store, while the security
 * level and user roles come from the project store itself.
 */
package com.dravivo.basis.objectmanagement;

import com.google.common.collect.Lists;
import com.dravivo.basis.conf.UserPermissions;
import com.dravivo.basis.objectmanagement.meta.datavalidation.AttributeValue;
import com.dravivo.basis.objectmanagement.meta.datavalidation.DataValidation;
import com.dravivo.basis.objectmanagement.meta.datavalidation.EqualsToValidation;
import com.dravivo.basis.objectmanagement.meta.datavalidation.FixedValue;
import com.dravivo.basis.objectmanagement.meta.datavalidation.LengthValidation;
import com.dravivo.basis.objectmanagement.meta.datavalidation.RangeValidation;
import com.dravivo.basis.objectmanagement.meta.datavalidation.RegExValidation;
import com.dravivo.basis.objectmanagement.meta.datavalidation.RequiredValidation;
import com.dravivo.basis.objectmanagement.meta.datavalidation.UniqueValidation;
import com.dravivo.basis.objectmanagement.meta.metamodel.MaterializedRemoteMetaObjectSource;
import com.dravivo.basis.objectmanagement.meta.metamodel.MetaAssociation;
import com.dravivo.basis.objectmanagement.meta.metamodel.MetaObject;
import com.dravivo.basis.objectmanagement.meta.metamodel.MetaObjectAccess;
import com.dravivo.basis.objectmanagement.meta.metamodel.MetaObjectIndex;
import com.dravivo.basis.objectmanagement.meta.metamodel.MetaPrimitive;
import com.dravivo.basis.objectmanagement.meta.metamodel.QueryBasedRemoteMetaObjectSource;
import com.dravivo.core.CoreRuntimeException;
import com.dravivo.languages.mxpath.MxPathASTBuilder;
import com.dravivo.languages.mxpath.ast.MxPathConstraint;
import com.dravivo.logging.ILogManager;
import com.dravivo.model.domainmodels.ModelAccessRule;
import com.dravivo.model.domainmodels.ModelAssociation;
import com.dravivo.model.domainmodels.ModelEntity;
import com.dravivo.model.domainmodels.ModelEntitySource;
import com.dravivo.model.domainmodels.ModelEqualsToRuleInfo;
import com.dravivo.model.domainmodels.ModelIndex;
import com.dravivo.model.domainmodels.ModelIndexedAttribute;
import com.dravivo.model.domainmodels.ModelMaterializedRemoteEntitySource;
import com.dravivo.model.domainmodels.ModelMaxLengthRuleInfo;
import com.dravivo.model.domainmodels.ModelMemberAccess;
import com.dravivo.model.domainmodels.ModelMemberAccessRights;
import com.dravivo.model.domainmodels.ModelQueryBasedRemoteEntitySource;
import com.dravivo.model.domainmodels.ModelRangeRuleInfo;
import com.dravivo.model.domainmodels.ModelRegExRuleInfo;
import com.dravivo.model.domainmodels.ModelRemoteAssociationSource;
import com.dravivo.model.domainmodels.ModelRequiredRuleInfo;
import com.dravivo.model.domainmodels.ModelUniqueRuleInfo;
import com.dravivo.model.domainmodels.ModelValidationRule;
import com.dravivo.model.security.ModelSecurityLevel;
import com.dravivo.model.security.ModelUserRole;
import com.dravivo.modelstorage.ComponentModelStore;
import com.dravivo.modelstorage.ProjectModelStore;
import com.dravivo.objectmanagement.meta.metamodel.IMetaObjectSource;
import com.dravivo.shared.util.uuid.NameSpaceUuid;
import com.dravivo.shared.util.uuid.RandomUuid;
import com.dravivo.systemwideinterfaces.core.meta.IMetaAssociation;
import com.dravivo.util.paths.AttributePath$;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

import scala.Option;
import scala.jdk.javaapi.CollectionConverters;

/**
 * Keeps no state besides the two stores and the log manager, so each result is either returned or
 * written into the MetaObjects and MetaAssociations passed in.
 */
abstract class SchemeFactoryBase {
    
    /**
     * Supplies the component model store, the project security settings and the user role map used
     * throughout this class.
     */
    private final ProjectModelStore _projectModelStore;
    private final ILogManager _logManager;

    private ILogManager getLogManager() {
        return _logManager;
    }

    private ProjectModelStore getProjectModelStore() {
        return _projectModelStore;
    }

    /**
     * All entity, association and regex lookups in this class go through this component store
     * rather than the project store.
     */
    protected ComponentModelStore modelStore() {
        return _projectModelStore.getComponentStore();
    }

    protected SchemeFactoryBase(ProjectModelStore projectModelStore, ILogManager logManager) {
        _projectModelStore = projectModelStore;
        _logManager = logManager;
    }

    /**
     * Only the query-based and materialized remote source kinds yield a source, each built from
     * the source type and document name; any other entity source gives an empty Optional.
     */
    private Optional<IMetaObjectSource> createMetaObjectSource(ModelEntitySource source) {
        if (source instanceof ModelQueryBasedRemoteEntitySource) {
            return Optional.of(new QueryBasedRemoteMetaObjectSource(source.sourceType(), source.sourceDocumentName()));
        } else if (source  instanceof ModelMaterializedRemoteEntitySource) {
            return Optional.of(new MaterializedRemoteMetaObjectSource(source.sourceType(), source.sourceDocumentName()));
        }
        
        return Optional.empty();
    }

    /**
     * Creates one MetaObject per model entity without linking them; super objects, associations,
     * indexes, validation and security are filled in by the later steps.
     */
    protected Map<String, MetaObject> initializeMetaObjects(Map<String, ModelEntity> entities) {
        Map<String, MetaObject> metaObjects = new HashMap<>();
        for (ModelEntity entity: entities.values()) {
            // Only the super entity's name is passed here; the actual super and sub MetaObjects
            // are resolved afterwards by initializeSuperNames and initializeSubNames.
            MetaObject metaObject = new MetaObject(entity.qualifiedName(), entity.generalization().generalization(), entity.generalization().persistable(), entity, createMetaObjectSource(entity.source()), entity.getModule().name(), getLogManager(), getProjectModelStore());
            // Keyed by the MetaObject's own name, so two entities yielding the same name would
            // leave only the one processed last.
            metaObjects.put(metaObject.getName(), metaObject);
        }
        
        return metaObjects;
    }

    /**
     * Creates the implicit owner and changedBy references to System.User and returns them without
     * registering them on any MetaObject.
     */
    protected List<MetaAssociation> initializeDefaultAttributes(Map<String, MetaObject> metaObjects) {
        List<MetaAssociation> defaultAssociations = new ArrayList<>();
        
        for (MetaObject metaObject : metaObjects.values()) {
            
            String superName = metaObject.getSuperName();
            // Only objects with a null or empty super name qualify, so each reference is defined
            // once at the root of a hierarchy rather than on every subtype.
            if (!(superName != null && !superName.equals(""))) {
                if (metaObject.hasOwnerAttr()) {
                    MetaAssociation defaultAssoc = new MetaAssociation();
                    // The GUID is derived from the fixed member name and the entity's storage
                    // GUID, so it is the same on every build and still differs per entity.
                    defaultAssoc.setModelGUID(NameSpaceUuid.nameUuidFromString("System.owner", metaObject.getModelEntity().dataStorageGuid()));
                    defaultAssoc.setParent(metaObject);
                    // The child end is the System.User MetaObject from the map; it is null if the
                    // map holds no such entry.
                    defaultAssoc.setChild(metaObjects.get("System.User"));
                    defaultAssoc.setName("System.owner");
                    defaultAssoc.setType(IMetaAssociation.AssociationType.REFERENCE);
                    defaultAssoc.setOwner(IMetaAssociation.AssociationOwner.DEFAULT);
                    // Deleting the user keeps the referencing object, and deleting the object
                    // keeps the user; neither behaviour blocks a delete, so both message keys
                    // below stay empty.
                    defaultAssoc.setDeleteBehaviourChild(IMetaAssociation.DeleteBehaviourChild.DELETECHILDBUTKEEPPARENTS);
                    defaultAssoc.setDeleteBehaviourParent(IMetaAssociation.DeleteBehaviourParent.DELETEPARENTBUTKEEPCHILDS);
                    defaultAssoc.setI18NDeleteBehaviourChildMessageKey("");
                    defaultAssoc.setI18NDeleteBehaviourParentMessageKey("");
                    defaultAssociations.add(defaultAssoc);
                }
                
                if (metaObject.hasChangedByAttr()) {
                    MetaAssociation defaultAssoc = new MetaAssociation();
                    // Same shape as the owner reference above, with its own member name feeding
                    // the derived GUID.
                    defaultAssoc.setModelGUID(NameSpaceUuid.nameUuidFromString("System.changedBy", metaObject.getModelEntity().dataStorageGuid()));
                    defaultAssoc.setParent(metaObject);
                    defaultAssoc.setChild(metaObjects.get("System.User"));
                    defaultAssoc.setName("System.changedBy");
                    defaultAssoc.setType(IMetaAssociation.AssociationType.REFERENCE);
                    defaultAssoc.setOwner(IMetaAssociation.AssociationOwner.DEFAULT);
                    defaultAssoc.setDeleteBehaviourChild(IMetaAssociation.DeleteBehaviourChild.DELETECHILDBUTKEEPPARENTS);
                    defaultAssoc.setDeleteBehaviourParent(IMetaAssociation.DeleteBehaviourParent.DELETEPARENTBUTKEEPCHILDS);
                    defaultAssoc.setI18NDeleteBehaviourChildMessageKey("");
                    defaultAssoc.setI18NDeleteBehaviourParentMessageKey("");
                    defaultAssociations.add(defaultAssoc);
                }
            }
            
        }

        return defaultAssociations;
    }

    /**
     * Converts each entity's model indexes into MetaObjectIndex entries on the matching
     * MetaObject.
     */
    protected void initializeIndices(Map<String, ModelEntity> entities, Map<String, MetaObject> metaObjects) {

        for (MetaObject metaObject : metaObjects.values()) {

            // The entities map must be keyed by MetaObject name; a missing entry makes the next
            // line fail with a NullPointerException.
            ModelEntity modelEntity = entities.get(metaObject.getName());

            for (ModelIndex index : modelEntity.indexes()) {
                MetaObjectIndex indexScheme = new MetaObjectIndex();
                indexScheme.setModelGUID(index.dataStorageGuid());
                for (ModelIndexedAttribute attribute : index.attributes()) {
                    // Columns are added in the model's attribute order with their ascending flag;
                    // each name must resolve to a primitive of this object.
                    indexScheme.addAttribute(metaObject.getMetaPrimitive(determineAttributeName(attribute)), attribute.ascending());
                }

                metaObject.addIndex(indexScheme);
            }
        }

    }

    /**
     * Model attributes keep their own name, while the two system date kinds map to the fixed
     * primitive names used for them.
     */
    private String determineAttributeName(ModelIndexedAttribute attribute) {
        switch (attribute.type()) {
            case NORMAL: return attribute.attribute().name();
            case CREATEDDATE: return "createdDate";
            case CHANGEDDATE: return "changedDate";
        }

        // Reached only for an attribute type the switch does not list.
        throw new RuntimeException("Unsupported case statement: " + attribute.type());
    }

    /**
     * Converts every association in the component store, not only those whose ends appear in the
     * given map.
     */
    protected List<MetaAssociation> initializeAssociations(Map<String, MetaObject> metaObjects) {
        List<MetaAssociation> metaAssociations = new ArrayList<>();
        
        Iterable<ModelAssociation> modelAssociations = CollectionConverters.asJava(modelStore().associations().values());
        
        for (ModelAssociation modelAssociation: modelAssociations) {
            MetaAssociation metaAssoc = new MetaAssociation();
            metaAssoc.setModelGUID(modelAssociation.dataStorageGuid());
            
            // Both ends are looked up by qualified name, and an end missing from the map is stored
            // as null.
            MetaObject child = metaObjects.get(modelAssociation.child().qualifiedName());
            metaAssoc.setChild(child);
            metaAssoc.setName(modelAssociation.qualifiedName());
            
            // Owner and type are mapped one to one; an unlisted enum value stops the whole build
            // with an exception naming the association.
            switch (modelAssociation.owner()) {
                case DEFAULT: metaAssoc.setOwner(IMetaAssociation.AssociationOwner.DEFAULT); break;
                case BOTH: metaAssoc.setOwner(IMetaAssociation.AssociationOwner.BOTH); break;
                default: throw new CoreRuntimeException("Unknown owner type '" + modelAssociation.owner() + "' for association '" + modelAssociation.qualifiedName() + "'");
            }
            
            switch (modelAssociation.type()) {
                case REFERENCE: metaAssoc.setType(IMetaAssociation.AssociationType.REFERENCE); break;
                case REFERENCESET: metaAssoc.setType(IMetaAssociation.AssociationType.REFERENCESET); break;
                default: throw new CoreRuntimeException("Unknown association type '" + modelAssociation.type() + "' for association '" + modelAssociation.qualifiedName() + "'");
            }
            
            MetaObject parent = metaObjects.get(modelAssociation.parent().qualifiedName());
            metaAssoc.setParent(parent);
            
            // Only associations with a remote source carry create and update flags; all others
            // keep whatever defaults MetaAssociation has.
            if (modelAssociation.source() instanceof ModelRemoteAssociationSource) {
                ModelRemoteAssociationSource associationSource = (ModelRemoteAssociationSource) modelAssociation.source();
                metaAssoc.setCreatableFromParent(associationSource.creatableFromParent());
                metaAssoc.setCreatableFromChild(associationSource.creatableFromChild());
                metaAssoc.setUpdatableFromParent(associationSource.updatableFromParent());
                metaAssoc.setUpdatableFromChild(associationSource.updatableFromChild());
            }

            // Child and parent delete behaviours map one to one. Only the delete-if-no-references
            // case can refuse a delete, so only it stores the model error message id as the i18n
            // key; an id of 42 becomes the key "42".
            switch (modelAssociation.deleteBehavior().childDeleteBehavior()) {
                case DELETEMEANDREFERENCES: metaAssoc.setDeleteBehaviourChild(IMetaAssociation.DeleteBehaviourChild.DELETECHILDANDPARENTSASWELL); break;
                case DELETEMEBUTKEEPREFERENCES: metaAssoc.setDeleteBehaviourChild(IMetaAssociation.DeleteBehaviourChild.DELETECHILDBUTKEEPPARENTS); break;
                case DELETEMEIFNOREFERENCES: 
                    metaAssoc.setDeleteBehaviourChild(IMetaAssociation.DeleteBehaviourChild.DELETECHILDONLYIFITHASNOPARENTS);
                    metaAssoc.setI18NDeleteBehaviourChildMessageKey(String.valueOf(modelAssociation.deleteBehavior().childErrorMessage().id()));
                    break;
                default: throw new CoreRuntimeException("Unknown delete behavior '" + modelAssociation.type() + "' for association '" + modelAssociation.qualifiedName() + "'");
            }
            
            switch (modelAssociation.deleteBehavior().parentDeleteBehavior()) {
                case DELETEMEANDREFERENCES: metaAssoc.setDeleteBehaviourParent(IMetaAssociation.DeleteBehaviourParent.DELETEPARENTANDCHILDSASWELL); break;
                case DELETEMEBUTKEEPREFERENCES: metaAssoc.setDeleteBehaviourParent(IMetaAssociation.DeleteBehaviourParent.DELETEPARENTBUTKEEPCHILDS); break;
                case DELETEMEIFNOREFERENCES: 
                    metaAssoc.setDeleteBehaviourParent(IMetaAssociation.DeleteBehaviourParent.DELETEPARENTONLYIFITHASNOCHILDS); 
                    metaAssoc.setI18NDeleteBehaviourParentMessageKey(String.valueOf(modelAssociation.deleteBehavior().parentErrorMessage().id()));
                    break;
                default: throw new CoreRuntimeException("Unknown delete behavior '" + modelAssociation.type() + "' for association '" + modelAssociation.qualifiedName() + "'");
            }
            
            // Navigability is copied unchanged from the model.
            metaAssoc.setNavigability(modelAssociation.navigability());
            
            metaAssociations.add(metaAssoc);
        }
        
        return metaAssociations;
    }

    /**
     * Registers each association on both end objects. This must run before
     * initializeMetaObjectsInheritance, which reads these declared lists.
     */
    protected void initializeParentChildAssociations(List<MetaAssociation> metaAssociations) {
        for (MetaAssociation metaAssoc : metaAssociations) {
            metaAssoc.getParent().addDeclaredMetaAssociationParent(metaAssoc);
            metaAssoc.getChild().addDeclaredMetaAssociationChild(metaAssoc);
            
            // With owner BOTH the child also lists the association on its parent side, which is
            // what lets addFullObjectAccess grant write access from the child end.
            if (metaAssoc.getOwner() ==  IMetaAssociation.AssociationOwner.BOTH) {
                // bidirectional
                metaAssoc.getChild().addDeclaredMetaAssociationParent(metaAssoc);
            }
        }
    }

    /**
     * Resolves each object's ancestor chain nearest first. For C extends B extends A, C maps to
     * [B, A], B to [A] and A to an empty list, and C's direct super object becomes B.
     */
    protected Map<String, List<String>> initializeSuperNames(Map<String, MetaObject> metaObjects) {
        Map<String, List<String>> superNames = new HashMap<>();
        
        for (MetaObject mo : metaObjects.values()) {
            
            List<String> listSuperName = new ArrayList<>();
            List<MetaObject> listSuperObj = new ArrayList<>();
            
            String superName = mo.getSuperName();
            // The walk ends at a null or empty super name, or at the first super name that is not
            // in the map, keeping the ancestors found so far.
            while (superName != null && !"".equals(superName)) {
                MetaObject superMo = metaObjects.get(superName);
                if (superMo == null) {
                    // super entity not found.
                    break;
                }
                listSuperName.add(superName);
                listSuperObj.add(superMo);
                superName = superMo.getSuperName();
            }
            
            // Every object gets an entry, even an empty one; initializeSubNames relies on that.
            superNames.put(mo.getName(), listSuperName);
            mo.setSuperObjects(CollectionConverters.asScala(listSuperObj).toList());
            
            // Root objects keep no direct super object; the security step walks getSuperObject
            // until it returns null.
            if (listSuperObj.size() > 0) {
                mo.setSuperObject(listSuperObj.get(0));
            }
        }
        
        return superNames;
    }

    /**
     * Needs the map returned by initializeSuperNames for the same objects. Sub lists hold all
     * descendants, not just direct ones: with C extends B extends A, A gets [B, C] in map
     * iteration order. Every pair of objects is checked, so the cost grows with the square of the
     * object count.
     */
    protected Map<String, List<String>> initializeSubNames(Map<String, MetaObject> metaObjects, Map<String, List<String>> superNames) {
        Map<String, List<String>> subs = new HashMap<>();
        
        for (MetaObject mo : metaObjects.values()) {
            List<String> listSubName = new ArrayList<>();
            List<MetaObject> listSubObj = new ArrayList<>();
            for (MetaObject subModelEntity : metaObjects.values()) {
                // Never null, because initializeSuperNames stored an entry for every object in the
                // map.
                List<String> listSuperNames = superNames.get(subModelEntity.getName());
                if (listSuperNames.contains(mo.getName())) {
                    listSubName.add(subModelEntity.getName());
                    listSubObj.add(subModelEntity);
                }
            }
            
            subs.put(mo.getName(), listSubName);
            mo.setSubObjects(CollectionConverters.asScala(listSubObj).toList());
        }
        
        return subs;
    }

    protected void initializeMetaObjectsInheritance(Map<String, MetaObject> metaObjects) {
        // fully initialize inheritance. Making a distinction between declared associations that are only defined
        // in the entity itself and all associations, including those that are inherited from super objects.
        // To make this work correctly, initializeParentChildAssociations and initializeSuperNames must have been 
        // processed already, so that calling getDeclaredMetaAssociationsParent and getSuperObjects will work correctly.
        
        for (MetaObject metaObject : metaObjects.values()) {
            // Only associations declared on ancestors are added by this loop; the object's own
            // declared lists are not read here.
            List<MetaObject> superObjects = metaObject.getSuperObjects();
            for (MetaObject superObject : superObjects) {
                for (MetaAssociation association : superObject.getDeclaredMetaAssociationsChild()) {
                    metaObject.addMetaAssociationChild(association);
                }
                for (MetaAssociation association : superObject.getDeclaredMetaAssociationsParent()) {
                    metaObject.addMetaAssociationParent(association);
                }
            }
        }
    }

    /**
     * Attaches validation rules to each object, including rules declared on its model supertypes.
     */
    protected void initializeDataValidation(Map<String, MetaObject> metaObjects) {

        for (Map.Entry<String, MetaObject> metaEntry : metaObjects.entrySet()) {
            // The MetaObject name is looked up as an entity name; the Scala Option is empty when
            // the store has no entity of that name.
            Option<ModelEntity> currentEntity = modelStore().entities().get(metaEntry.getKey());
            MetaObject metaObject = metaEntry.getValue();

            // Walks up from the entity through its generalizations, so supertype rules are added
            // to this object too; the walk stops at the first name the store does not contain.
            while (currentEntity.isDefined()) {

                for (ModelValidationRule validationRule : currentEntity.get().validationRules()) {

                    String i18NErrorMessage = String.valueOf(validationRule.errorMessage().id());
                    
                    // Rules name the attribute by a dotted path and only the part after the last
                    // dot is kept: "Sales.Order.Amount" gives "Amount", resolved against this
                    // object so inherited attributes are found.
                    MetaPrimitive metaPrimitive = metaObject.getMetaPrimitive(StringUtils.substringAfterLast(validationRule.attribute(), "."));
                    
                    DataValidation dataValidation;
                    // For equals-to and range rules each bound is either a fixed value typed by
                    // the attribute's own type or a reference to another attribute, chosen by the
                    // rule's use flags.
                    if (validationRule.ruleInfo() instanceof ModelEqualsToRuleInfo) {
                        ModelEqualsToRuleInfo validationrule = (ModelEqualsToRuleInfo) validationRule.ruleInfo();
                        dataValidation = new EqualsToValidation(metaPrimitive, i18NErrorMessage,
                                (validationrule.useValue()
                                        ? new FixedValue(metaPrimitive.getType(), validationrule.equalsToValue())
                                        : new AttributeValue(validationrule.equalsToAttribute())));

                    } else if (validationRule.ruleInfo() instanceof ModelMaxLengthRuleInfo) {
                        ModelMaxLengthRuleInfo validationrule = (ModelMaxLengthRuleInfo) validationRule.ruleInfo();
                        dataValidation = new LengthValidation(metaPrimitive, i18NErrorMessage,
                          validationrule.maxLength());

                    } else if (validationRule.ruleInfo() instanceof ModelRangeRuleInfo) {
                        ModelRangeRuleInfo validationrule = (ModelRangeRuleInfo) validationRule.ruleInfo();
                        dataValidation = new RangeValidation(metaPrimitive, i18NErrorMessage,
                                (validationrule.useMinValue()
                                        ? new FixedValue(metaPrimitive.getType(), validationrule.minValue())
                                        : new AttributeValue(validationrule.minAttribute())),
                                (validationrule.useMaxValue()
                                        ? new FixedValue(metaPrimitive.getType(), validationrule.maxValue())
                                        : new AttributeValue(validationrule.maxAttribute())),
                                        validationrule.typeOfRange());

                    } else if (validationRule.ruleInfo() instanceof ModelRegExRuleInfo) {
                        ModelRegExRuleInfo validationrule = (ModelRegExRuleInfo) validationRule.ruleInfo();
                        // The rule names a regular expression from the model; Scala's Map.apply
                        // throws NoSuchElementException if that name is not in the store.
                        dataValidation = new RegExValidation(metaPrimitive, i18NErrorMessage,
                               modelStore().regexes().apply(validationrule.regularExpression()).regEx());

                    } else if (validationRule.ruleInfo() instanceof ModelRequiredRuleInfo) {
                        dataValidation = new RequiredValidation(metaPrimitive, i18NErrorMessage);

                    } else if (validationRule.ruleInfo() instanceof ModelUniqueRuleInfo) {
                        dataValidation = new UniqueValidation(metaPrimitive, i18NErrorMessage);

                    } else {
                        // Any rule kind not listed above aborts the build with its class name.
                        throw new RuntimeException("Specified data validation rule not supported: " + validationRule.ruleInfo().getClass().getName());
                    }

                    metaObject.addDataValidation(dataValidation);
                }

                // Go upwards in the generalization tree
                currentEntity = modelStore().entities().get(currentEntity.get().generalization().generalization());
            }

        }
        
    }

    /**
     * Builds access entries for every object and then links leaf-level entries whose constraints
     * are equivalent.
     */
    protected void initializeSecurity(Map<String, MetaObject> metaObjects) {        
        for (Map.Entry<String, MetaObject> metaEntry : metaObjects.entrySet()) {
            // Map.apply throws when the name is not a model entity, so every MetaObject passed in
            // must come from the model.
            ModelEntity modelEntity = modelStore().entities().apply(metaEntry.getKey());
            MetaObject metaObject = metaEntry.getValue();
            
            List<ModelAccessRule> accessRules = modelEntity.accessRules();            
            // With CHECKEVERYTHING the model's access rules are used; any other level gives each
            // object a single access covering all roles and members.
            if (getProjectModelStore().getSecurity().securityLevel() == ModelSecurityLevel.CHECKEVERYTHING) {
                addMetaObjectAccesses(metaObject, accessRules);

                // Add special security for users
                if (metaObject.isSubClassOf(metaObjects.get("System.User"))) {                    
                    // addMetaObjectAccesses adds self permissions only to System.User itself, so
                    // each subtype gets a copy of the first System.User rule here to receive the
                    // same self read and write members.
                    if (!"System.User".equals(metaObject.getName())) {
                        // Take the first System.User access rule from the data model
                        ModelAccessRule fullObjectRule = modelStore().entities().apply("System.User").accessRules().get(0);
                        MetaObjectAccess access = MetaObjectAccess.apply(fullObjectRule.id(), fullObjectRule.allowCreate(), fullObjectRule.allowDelete(), fullObjectRule.xPathConstraint(), CollectionConverters.asJava(fullObjectRule.allowedUserRoles()));

                        addSystemRights(metaObject, access);
                        addUserSecurity(access, false);

                        metaObject.addMetaObjectAccess(access);
                    }

                    // Added for System.User as well as its subtypes.
                    addUserManagerAccessRights(metaObject);
                }
            } else {
                // Give full access to everything
                addFullObjectAccess(metaObject);
            }
        }

        // Establish which pairs of access rules are duplicates of each other
        // that only differ by having the constraint expressed differently.
        for (MetaObject mo : metaObjects.values()) {
            if (mo.getSubObjects().size() > 0) {
                // skip non-leaf object accesses
                continue;
            }
            // A leaf's effective accesses are its own plus those of every ancestor, followed
            // through getSuperObject up to the root.
            List<MetaObjectAccess> combinedMetaObjectAccesses = new ArrayList<>(mo.getMetaObjectAccesses());
            MetaObject superObject = mo;
            while ((superObject = superObject.getSuperObject()) != null) {
                combinedMetaObjectAccesses.addAll(superObject.getMetaObjectAccesses());
            }
            // Accesses with a blank constraint take no part in the pairing.
            List<MetaObjectAccess> filteredList = filterOnConstraints(combinedMetaObjectAccesses);
            // Each unordered pair is compared once, since j starts at i + 1. When the parsed
            // constraints are equal ignoring term order, each access records the other's id.
            for (int i = 0; i < filteredList.size(); i++) {
                MetaObjectAccess access = filteredList.get(i);
                MxPathConstraint constraintExpr = MxPathASTBuilder.buildMxPathConstraintAST(access.getXpathConstraint());
                for (int j = i + 1; j < filteredList.size(); j++) {
                    MetaObjectAccess otherAccess = filteredList.get(j);
                    MxPathConstraint otherConstraintExpr = MxPathASTBuilder.buildMxPathConstraintAST(otherAccess.getXpathConstraint());
                    if (otherConstraintExpr.equalsIgnoreSequence(constraintExpr)) {
                        access.addMetaObjectAccessWithSameXPathConstraint(otherAccess.getId());
                        otherAccess.addMetaObjectAccessWithSameXPathConstraint(access.getId());
                    }
                }
            }
        }
    }

    /**
     * Keeps, in order, only accesses whose constraint is not null, empty or whitespace.
     */
    private List<MetaObjectAccess> filterOnConstraints(List<MetaObjectAccess> list) {
        List<MetaObjectAccess> result = Lists.newArrayListWithCapacity(list.size());
        for (MetaObjectAccess moa : list) {
            if (StringUtils.isNotBlank(moa.getXpathConstraint())) {
                result.add(moa);
            }
        }
        return result;
    }

    /**
     * Turns each model access rule into a MetaObjectAccess that carries the same id, create and
     * delete flags, constraint and allowed roles.
     */
    private void addMetaObjectAccesses(MetaObject object, List<ModelAccessRule> accessRules) {
        for (ModelAccessRule jRule : accessRules) {
            MetaObjectAccess access = MetaObjectAccess.apply(jRule.id(), jRule.allowCreate(), jRule.allowDelete(), jRule.xPathConstraint(), CollectionConverters.asJava(jRule.allowedUserRoles()));

            addSystemRights(object, access);

            // System.User gets the fixed self permissions instead of the rule's member list.
            if (object.getName().equals("System.User")) {
                addUserSecurity(access, false);
            } else {
                for (ModelMemberAccess jma : CollectionConverters.asJava(jRule.memberAccesses())) {
                    // A member access names either an attribute, converted with
                    // AttributePath.attributeName, or, when the attribute is empty, an association
                    // used as given.
                    String member = !"".equals(jma.attribute()) ? AttributePath$.MODULE$.attributeName(jma.attribute()) : jma.association();
                    // READONLY grants read and READWRITE grants read and write; any other right
                    // adds neither.
                    if (jma.accessRights() == ModelMemberAccessRights.READONLY) {
                        access.addReadAccessMember(member);
                    } else if (jma.accessRights() == ModelMemberAccessRights.READWRITE) {
                        access.addReadAccessMember(member);
                        access.addWriteAccessMember(member);
                    }
                }
            }

            object.addMetaObjectAccess(access);
        }
    }

    /**
     * Builds the single access used when security is not fully checked.
     */
    private void addFullObjectAccess(MetaObject object) {
        boolean remote = object.isRemote();
        // Random id, creation as the object allows, deletion only for non-remote objects, an empty
        // constraint and every role in the project.
        MetaObjectAccess access = MetaObjectAccess.apply(
                RandomUuid.weakUuid(),
                object.isCreatable(),
                !remote, // cannot delete from remote MO
                "",
                Lists.newArrayList(getProjectModelStore().getUserRoles().keySet()));
                
        // Every primitive is readable; only updatable ones are writable.
        for (MetaPrimitive prim : object.getMetaPrimitives()) {
            access.addReadAccessMember(prim.getName());
            if (prim.isUpdatable()) {
                access.addWriteAccessMember(prim.getName());
            }
        }
        // Covers associations registered on this object's parent side, which include BOTH-owned
        // ones where the object is the child.
        for (MetaAssociation assoc : object.getMetaAssociationsParent()) {
            access.addReadAccessMember(assoc.getName());
            // Write access needs the object to be that end, or a subtype of it, and that end's
            // writable flag to be set.
            boolean writableFromParent = object.isSubClassOf(assoc.getParent()) && assoc.getWritableFromParent();
            boolean writableFromChild = object.isSubClassOf(assoc.getChild()) && assoc.getWritableFromChild();
            if (writableFromParent || writableFromChild) {
                access.addWriteAccessMember(assoc.getName());
            }
        }
        object.addMetaObjectAccess(access);
    }

    /**
     * Adds read-only access to whichever system members the object has; write access is never
     * granted here.
     */
    private void addSystemRights(MetaObject object, MetaObjectAccess access) {
        if (object.hasOwnerAttr()) {
            access.addReadAccessMember("System.owner");
        }
        if (object.hasChangedByAttr()) {
            access.addReadAccessMember("System.changedBy");
        }
        if (object.hasCreatedDateAttr()) {
            access.addReadAccessMember("createdDate");
        }
        if (object.hasChangedDateAttr()) {
            access.addReadAccessMember("changedDate");
        }
    }

    /**
     * Splits the project's roles in two and gives each non-empty group its own constraint-based
     * access to user objects.
     */
    private void addUserManagerAccessRights(MetaObject object) {
        // MetaObjectAccess added for user roles and manager roles separately
        Map<String, ModelUserRole> userRolesMap = getProjectModelStore().getUserRoles();
        List<String> selectedRoles = Lists.newArrayList();
        List<String> managingRoles = Lists.newArrayList();
        
        // Each role lands in exactly one list, depending on its manageUsersWithoutRoles flag.
        for (ModelUserRole role: userRolesMap.values()) {
            String roleName = role.name();
            if (role.manageUsersWithoutRoles()) {
                managingRoles.add(roleName);
            } else {
                selectedRoles.add(roleName);
            }
        }
        
        String selectedRulePart = "System.UserRoles/System.UserRole/System.grantableRoles[reversed()]/System.UserRole/System.UserRoles = '[%CurrentUser%]'";
        // The managing part negates a filter over the user's roles, so it also holds for a user
        // with no roles. Joining it with the selected part adds a positive path condition that
        // needs at least one matching role.
        String managingRulePart = "not(System.UserRoles/System.UserRole[not(System.grantableRoles[reversed()]/System.UserRole/System.UserRoles = '[%CurrentUser%]')])";

        // Roles without manageUsersWithoutRoles get both parts; roles with it get only the
        // managing part.
        addMetaObjectAccessToUser(object, selectedRulePart + " and " + managingRulePart, selectedRoles);
        addMetaObjectAccessToUser(object, managingRulePart, managingRoles);
    }

    /**
     * Skipped when the role list is empty, so no access is created without roles.
     */
    private void addMetaObjectAccessToUser(MetaObject object, String rulePart, List<String> selectedRoles) {
        if (!selectedRoles.isEmpty()) {
            // The rule part is wrapped in brackets to form the constraint, and these accesses
            // never allow create or delete.
            MetaObjectAccess access = MetaObjectAccess.apply(RandomUuid.weakUuid(), false, false, "[" + rulePart + "]", selectedRoles);
            addUserSecurity(access, true);

            object.addMetaObjectAccess(access);
        }
    }

    /**
     * userManager selects the user-manager member lists; false selects the lists a user has on
     * their own record.
     */
    private void addUserSecurity(MetaObjectAccess access, boolean userManager) {
        // Add read and write rights to specific members of the System.User object
        for (String name: userManager ? UserPermissions.userManagerReadAccess: UserPermissions.selfReadAccess) {
            access.addReadAccessMember(name);
        }


        for (String name: userManager ? UserPermissions.userManagerWriteAccess: UserPermissions.selfWriteAccess) {
            access.addWriteAccessMember(name);
        }
    }

}
