/*
 * Builds the runtime metamodel from the project's domain model. Model entities become MetaObjects,
 * and model associations plus the implied owner and changedBy references become MetaAssociations;
 * indexes, inheritance links, data validations and access rules are then attached to them. The
 * protected initialize methods are steps for a subclass to run in sequence over one map of
 * MetaObjects keyed by qualified name, and each step changes those objects in place. Super objects
 * must be set before sub names are derived and before security walks getSuperObject. Associations
 * must be registered on their ends before inheritance copies them down to specializations.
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
import com.dravivo.model.regularexpressions.ModelRegularExpression;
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
import scala.Some;
import scala.jdk.javaapi.CollectionConverters;

/**
 * Holds the project model store and log manager, both set once in the constructor, and shares them
 * with every build step below.
 */
abstract class SchemeFactoryBase {
    /**
     * Supplies the component store, the security level and the project's user roles read by the
     * security steps.
     */
    private final ProjectModelStore projectModelStore;
    private final ILogManager logManager;

    private ILogManager getLogManager() {
        return logManager;
    }

    private ProjectModelStore getProjectModelStore() {
        return projectModelStore;
    }

    /**
     * Fetched from the project store on each call; associations, entities and regular expressions
     * are all read through it.
     */
    protected ComponentModelStore modelStore() {
        return projectModelStore.getComponentStore();
    }

    protected SchemeFactoryBase(ProjectModelStore projectModelStore, ILogManager logManager) {
        this.projectModelStore = projectModelStore;
        this.logManager = logManager;
    }

    /**
     * Only the two remote source kinds produce a meta source. A null argument or any other source
     * kind yields Optional.empty(), because instanceof is false for null.
     */
    private Optional<IMetaObjectSource> createMetaObjectSource(ModelEntitySource source) {
        if (source instanceof ModelQueryBasedRemoteEntitySource) {
            return Optional.of(new QueryBasedRemoteMetaObjectSource(source.sourceType(), source.sourceDocumentName()));
        } else if (source instanceof ModelMaterializedRemoteEntitySource) {
            return Optional.of(new MaterializedRemoteMetaObjectSource(source.sourceType(), source.sourceDocumentName()));
        }

        return Optional.empty();
    }

    /**
     * Creates one MetaObject per model entity, keyed by the MetaObject's own name rather than by
     * the input map's key. If two entities share a name, the later one replaces the earlier. The
     * objects have no supers, associations or indexes yet.
     */
    protected Map<String, MetaObject> initializeMetaObjects(Map<String, ModelEntity> modelEntities)
    {
        Map<String, MetaObject> metaObjects = new HashMap<>();
        for (ModelEntity modelEntity : modelEntities.values())
        {
            // An entity without a source passes null here, which createMetaObjectSource turns into
            // an empty Optional.
            MetaObject metaObject = new MetaObject(
                modelEntity.qualifiedName(),
                modelEntity.generalization().generalization(),
                modelEntity.generalization().persistable(),
                modelEntity,
                createMetaObjectSource(modelEntity.source().getOrElse(() -> null)),
                modelEntity.getModule().name(),
                getLogManager(),
                getProjectModelStore());

            metaObjects.put(metaObject.getName(), metaObject);
        }

        return metaObjects;
    }

    /**
     * Only root objects, those with no generalization, get owner and changedBy associations, each
     * pointing at System.User. If the returned list is registered like modelled associations,
     * specializations receive these through initializeMetaObjectsInheritance rather than getting
     * copies of their own.
     */
    protected List<MetaAssociation> initializeDefaultAttributes(Map<String, MetaObject> metaObjects) {
        List<MetaAssociation> defaultAssociations = new ArrayList<>();

        for (MetaObject metaObject : metaObjects.values()) {
            String superName = metaObject.getSuperName();
            // Both null and the empty string count as "no generalization".
            boolean generalizationIsNotSpecified = superName == null || superName.equals("");
            if (generalizationIsNotSpecified) {
                if (metaObject.hasOwnerAttr()) {
                    MetaAssociation ma = new MetaAssociation();
                    // The GUID is derived from the association name and the entity's storage GUID.
                    // The same entity therefore always yields the same owner GUID, and owner and
                    // changedBy differ only through their name strings.
                    ma.setModelGUID(NameSpaceUuid.nameUuidFromString("System.owner", metaObject.getModelEntity().dataStorageGuid()));
                    ma.setParent(metaObject);
                    // The child is null if System.User is not in the map.
                    ma.setChild(metaObjects.get("System.User"));
                    ma.setName("System.owner");
                    ma.setType(IMetaAssociation.AssociationType.REFERENCE);
                    ma.setOwner(IMetaAssociation.AssociationOwner.DEFAULT);
                    ma.setDeleteBehaviourChild(IMetaAssociation.DeleteBehaviourChild.DELETECHILDBUTKEEPPARENTS);
                    ma.setDeleteBehaviourParent(IMetaAssociation.DeleteBehaviourParent.DELETEPARENTBUTKEEPCHILDS);
                    // Message keys stay empty because neither delete behaviour used here is an
                    // "only if none" kind that needs an error message.
                    ma.setI18NDeleteBehaviourChildMessageKey("");
                    ma.setI18NDeleteBehaviourParentMessageKey("");
                    defaultAssociations.add(ma);
                }

                if (metaObject.hasChangedByAttr()) {
                    MetaAssociation ma = new MetaAssociation();
                    ma.setModelGUID(NameSpaceUuid.nameUuidFromString("System.changedBy", metaObject.getModelEntity().dataStorageGuid()));
                    ma.setParent(metaObject);
                    ma.setChild(metaObjects.get("System.User"));
                    ma.setName("System.changedBy");
                    ma.setType(IMetaAssociation.AssociationType.REFERENCE);
                    ma.setOwner(IMetaAssociation.AssociationOwner.DEFAULT);
                    ma.setDeleteBehaviourChild(IMetaAssociation.DeleteBehaviourChild.DELETECHILDBUTKEEPPARENTS);
                    ma.setDeleteBehaviourParent(IMetaAssociation.DeleteBehaviourParent.DELETEPARENTBUTKEEPCHILDS);
                    ma.setI18NDeleteBehaviourChildMessageKey("");
                    ma.setI18NDeleteBehaviourParentMessageKey("");
                    defaultAssociations.add(ma);
                }
            }
        }

        return defaultAssociations;
    }

    /**
     * Looks up each MetaObject's entity by its name, so the MetaObject names must match keys in
     * modelEntities. Indexed attributes are added in model order, each with its ascending flag.
     */
    protected void initializeIndices(Map<String, ModelEntity> modelEntities, Map<String, MetaObject> metaObjects) {
        for (MetaObject metaobj : metaObjects.values()) {
            for (ModelIndex index : CollectionConverters.asJava(modelEntities.get(metaobj.getName()).indexes())) {
                MetaObjectIndex mdIndex = new MetaObjectIndex();
                mdIndex.setModelGUID(index.dataStorageGuid());

                for (ModelIndexedAttribute attribute : CollectionConverters.asJava(index.attributes())) {
                    // For system date columns the index refers to fixed primitive names, not to a
                    // modelled attribute.
                    String attributeName = determineAttributeName(attribute);
                    mdIndex.addAttribute(metaobj.getMetaPrimitive(attributeName), attribute.ascending());
                }

                metaobj.addIndex(mdIndex);
            }
        }
    }

    /**
     * CREATEDDATE maps to "createdDate" and CHANGEDDATE to "changedDate". NORMAL uses the modelled
     * attribute's own name, and any other type throws.
     */
    private String determineAttributeName(ModelIndexedAttribute indexedAttribute) {
        switch (indexedAttribute.type()) {
            case CREATEDDATE:
                return "createdDate";
            case CHANGEDDATE:
                return "changedDate";
            case NORMAL:
                return indexedAttribute.attribute().name();
            default:
                throw new RuntimeException("Unsupported case statement: " + indexedAttribute.type());
        }
    }

    /**
     * Converts every association in the component store, not only those touching the given map.
     * Both ends are looked up in the map by qualified name. An unknown owner, type or
     * delete-behaviour value aborts the build with a CoreRuntimeException.
     */
    protected List<MetaAssociation> initializeAssociations(Map<String, MetaObject> metaObjects) {
        List<MetaAssociation> metaAssociations = new ArrayList<>();
        for(ModelAssociation association : CollectionConverters.asJava(modelStore().associations().values())) {
            MetaAssociation metaAssociation = new MetaAssociation();
            metaAssociation.setModelGUID(association.dataStorageGuid());
            metaAssociation.setChild(metaObjects.get(association.child().qualifiedName()));
            metaAssociation.setName(association.qualifiedName());

            switch (association.owner()) {
                case DEFAULT:
                    metaAssociation.setOwner(IMetaAssociation.AssociationOwner.DEFAULT);
                    break;
                case BOTH:
                    metaAssociation.setOwner(IMetaAssociation.AssociationOwner.BOTH);
                    break;
                default:
                    throw new CoreRuntimeException("Unknown owner type '" + association.owner() + "' for association '" + association.qualifiedName() + "'");
            }

            switch (association.type()) {
                case REFERENCE:
                    metaAssociation.setType(IMetaAssociation.AssociationType.REFERENCE);
                    break;
                case REFERENCESET:
                    metaAssociation.setType(IMetaAssociation.AssociationType.REFERENCESET);
                    break;
                default:
                    throw new CoreRuntimeException("Unknown association type '" + association.type() + "' for association '" + association.qualifiedName() + "'");
            }

            metaAssociation.setParent(metaObjects.get(association.parent().qualifiedName()));

            // A missing source becomes null and fails the instanceof test. Only remote association
            // sources carry the creatable and updatable flags; for all other associations those
            // setters are not called here.
            if (association.source().getOrElse(() -> null) instanceof ModelRemoteAssociationSource) {
                ModelRemoteAssociationSource source = (ModelRemoteAssociationSource) association.source().get();
                metaAssociation.setCreatableFromParent(source.creatableFromParent());
                metaAssociation.setCreatableFromChild(source.creatableFromChild());
                metaAssociation.setUpdatableFromParent(source.updatableFromParent());
                metaAssociation.setUpdatableFromChild(source.updatableFromChild());
            }

            switch (association.deleteBehavior().childDeleteBehavior()) {
                case DELETEMEANDREFERENCES:
                    metaAssociation.setDeleteBehaviourChild(IMetaAssociation.DeleteBehaviourChild.DELETECHILDANDPARENTSASWELL);
                    break;
                case DELETEMEBUTKEEPREFERENCES:
                    metaAssociation.setDeleteBehaviourChild(IMetaAssociation.DeleteBehaviourChild.DELETECHILDBUTKEEPPARENTS);
                    break;
                case DELETEMEIFNOREFERENCES:
                    metaAssociation.setDeleteBehaviourChild(IMetaAssociation.DeleteBehaviourChild.DELETECHILDONLYIFITHASNOPARENTS);
                    // With DELETEMEIFNOREFERENCES the model must provide a child error message,
                    // since get() on an empty Option throws. The message key is that message's id
                    // rendered as a string.
                    metaAssociation.setI18NDeleteBehaviourChildMessageKey(String.valueOf(association.deleteBehavior().childErrorMessage().get().id()));
                    break;
                default:
                    throw new CoreRuntimeException("Unknown delete behavior '" + association.type() + "' for association '" + association.qualifiedName() + "'");
            }

            switch (association.deleteBehavior().parentDeleteBehavior()) {
                case DELETEMEANDREFERENCES:
                    metaAssociation.setDeleteBehaviourParent(IMetaAssociation.DeleteBehaviourParent.DELETEPARENTANDCHILDSASWELL);
                    break;
                case DELETEMEBUTKEEPREFERENCES:
                    metaAssociation.setDeleteBehaviourParent(IMetaAssociation.DeleteBehaviourParent.DELETEPARENTBUTKEEPCHILDS);
                    break;
                case DELETEMEIFNOREFERENCES:
                    metaAssociation.setDeleteBehaviourParent(IMetaAssociation.DeleteBehaviourParent.DELETEPARENTONLYIFITHASNOCHILDS);
                    // Same rule as the child side: the parent-side "only if no children" behaviour
                    // needs a parent error message whose id becomes the key.
                    metaAssociation.setI18NDeleteBehaviourParentMessageKey(String.valueOf(association.deleteBehavior().parentErrorMessage().get().id()));
                    break;
                default:
                    throw new CoreRuntimeException("Unknown delete behavior '" + association.type() + "' for association '" + association.qualifiedName() + "'");
            }

            metaAssociation.setNavigability(association.navigability());

            metaAssociations.add(metaAssociation);
        }

        return metaAssociations;
    }

    /**
     * Each association is declared as a parent-side association on its parent and as a child-side
     * one on its child. With owner BOTH it is also declared parent-side on the child, so both ends
     * treat it as theirs. For example, a BOTH association between A and B appears in the parent
     * lists of both A and B.
     */
    protected void initializeParentChildAssociations(List<MetaAssociation> metaAssociations)
    {
        for (MetaAssociation metaAssociation : metaAssociations)
        {
            metaAssociation.getParent().addDeclaredMetaAssociationParent(metaAssociation);
            metaAssociation.getChild().addDeclaredMetaAssociationChild(metaAssociation);

            if (metaAssociation.getOwner() == IMetaAssociation.AssociationOwner.BOTH)
            {
                metaAssociation.getChild().addDeclaredMetaAssociationParent(metaAssociation);
            }
        }
    }

    /**
     * @return a map of supernames keyed by metaobject.name
     */
    protected Map<String, List<String>> initializeSuperNames(Map<String, MetaObject> metaObjects) {
        // Walks each object's generalization chain, nearest ancestor first. For C extends B
        // extends A, C maps to [B, A], B to [A] and A to []. The walk stops at the first super
        // name not present in the map, so the chain is cut off there.
        Map<String, List<String>> superNames = new HashMap<>();

        for (MetaObject metaObject : metaObjects.values()) {
            List<String> superNameList = new ArrayList<>();
            List<MetaObject> superObjectList = new ArrayList<>();
            String superName = metaObject.getSuperName();

            while ((superName != null) && !"".equals(superName)) {
                MetaObject superMetaObject = metaObjects.get(superName);
                if (superMetaObject == null) {
                    break;
                }

                superNameList.add(superName);
                superObjectList.add(superMetaObject);

                superName = superMetaObject.getSuperName();
            }

            superNames.put(metaObject.getName(), superNameList);
            // The full ancestor list is stored as a Scala list; the direct super object is the
            // first entry, and it is left unset for roots.
            metaObject.setSuperObjects(CollectionConverters.asScala(superObjectList).toList());
            if (superObjectList.size() > 0) {
                metaObject.setSuperObject(superObjectList.get(0));
            }
        }

        return superNames;
    }

    /**
     * @return A map of subNames keyed by metaobject.name
     */
    protected Map<String, List<String>> initializeSubNames(Map<String, MetaObject> metaObjects, Map<String, List<String>> superNames) {
        // Compares every object with every other, so the cost is quadratic in the number of
        // objects. Subs include indirect descendants: with C extends B extends A, A gets [B, C]
        // and B gets [C]. superNames must hold an entry for every name in the map, as
        // initializeSuperNames produces for the same map.
        Map<String, List<String>> subNames = new HashMap<>();

        for (MetaObject metaObject : metaObjects.values()) {
            List<String> subNameList = new ArrayList<>();
            List<MetaObject> subObjectList = new ArrayList<>();

            for (MetaObject metaobj : metaObjects.values()) {
                List<String> superNameList = superNames.get(metaobj.getName());

                if (superNameList.contains(metaObject.getName())) {
                    subNameList.add(metaobj.getName());
                    subObjectList.add(metaobj);
                }
            }
            subNames.put(metaObject.getName(), subNameList);
            metaObject.setSubObjects(CollectionConverters.asScala(subObjectList).toList());
        }

        return subNames;
    }

    /**
     * Copies the declared associations of every ancestor into each object's parent- and child-side
     * association sets. Objects without ancestors get nothing here. This needs super objects set
     * and initializeParentChildAssociations already run. Example: if A declares association X and
     * C extends B extends A, C receives X once, through A.
     */
    protected void initializeMetaObjectsInheritance(Map<String, MetaObject> metaObjects) {
        for (MetaObject mo : metaObjects.values()){
            for(MetaObject supersupermeta : mo.getSuperObjects()){
                for(MetaAssociation ma : supersupermeta.getDeclaredMetaAssociationsChild()){
                    mo.addMetaAssociationChild(ma);
                }
                for(MetaAssociation ma : supersupermeta.getDeclaredMetaAssociationsParent()){
                    mo.addMetaAssociationParent(ma);
                }
            }
        }
    }

    /**
     * For each MetaObject, reads the validation rules of its entity and then of each
     * generalization in turn, adding all of them to that one object, so a specialization carries
     * its ancestors' rules too. The walk ends when the store has no entity under the
     * generalization name.
     */
    protected void initializeDataValidation(Map<String, MetaObject> metaObjects) {
        for (Map.Entry<String, MetaObject> metaEntry : metaObjects.entrySet()) {
            Option<ModelEntity> modelEntity = modelStore().entities().get(metaEntry.getKey());
            MetaObject metaObject = metaEntry.getValue();

            while (modelEntity.isDefined()) {
                for (ModelValidationRule modelValidationRule : CollectionConverters.asJava(modelEntity.get().validationRules())) {
                    String errorMessageId = String.valueOf(modelValidationRule.errorMessage().id());
                    // The rule's attribute is qualified; only the text after the last dot names
                    // the primitive. For example, "Mod.Ent.Name" looks up "Name" on this
                    // MetaObject.
                    MetaPrimitive metaPrimitive = metaObject.getMetaPrimitive(StringUtils.substringAfterLast(modelValidationRule.attribute(), "."));
                    DataValidation dataValidation;

                    if (modelValidationRule.ruleInfo() instanceof ModelEqualsToRuleInfo) {
                        ModelEqualsToRuleInfo modelEqualsToRuleInfo = (ModelEqualsToRuleInfo) modelValidationRule.ruleInfo();
                        // useValue chooses a literal, typed by the primitive's type, over a
                        // reference to another attribute.
                        dataValidation = new EqualsToValidation(metaPrimitive, errorMessageId
                            , modelEqualsToRuleInfo.useValue() ? new FixedValue(metaPrimitive.getType(), modelEqualsToRuleInfo.equalsToValue()) : new AttributeValue(modelEqualsToRuleInfo.equalsToAttribute()));
                    }
                    else if (modelValidationRule.ruleInfo() instanceof ModelMaxLengthRuleInfo) {
                        ModelMaxLengthRuleInfo modelMaxLengthRuleInfo = (ModelMaxLengthRuleInfo) modelValidationRule.ruleInfo();
                        dataValidation = new LengthValidation(metaPrimitive, errorMessageId, modelMaxLengthRuleInfo.maxLength());
                    }
                    else if (modelValidationRule.ruleInfo() instanceof ModelRangeRuleInfo) {
                        ModelRangeRuleInfo modelRangeRuleInfo = (ModelRangeRuleInfo) modelValidationRule.ruleInfo();
                        // Each bound is chosen on its own: either a fixed literal or another
                        // attribute's value.
                        dataValidation = new RangeValidation(metaPrimitive, errorMessageId
                            , modelRangeRuleInfo.useMinValue() ? new FixedValue(metaPrimitive.getType(), modelRangeRuleInfo.minValue()) : new AttributeValue(modelRangeRuleInfo.minAttribute())
                            , modelRangeRuleInfo.useMaxValue() ? new FixedValue(metaPrimitive.getType(), modelRangeRuleInfo.maxValue()) : new AttributeValue(modelRangeRuleInfo.maxAttribute())
                            , modelRangeRuleInfo.typeOfRange());
                    }
                    else if (modelValidationRule.ruleInfo() instanceof ModelRegExRuleInfo) {
                        ModelRegExRuleInfo modelRegExRuleInfo = (ModelRegExRuleInfo) modelValidationRule.ruleInfo();
                        // Scala Map.apply throws if the referenced regular expression is not in
                        // the store.
                        ModelRegularExpression modelRegularExpression = modelStore().regexes().apply(modelRegExRuleInfo.regularExpression());
                        dataValidation = new RegExValidation(metaPrimitive, errorMessageId, modelRegularExpression.regEx());
                    }
                    else if (modelValidationRule.ruleInfo() instanceof ModelRequiredRuleInfo) {
                        dataValidation = new RequiredValidation(metaPrimitive, errorMessageId);
                    }
                    else if (modelValidationRule.ruleInfo() instanceof ModelUniqueRuleInfo) {
                        dataValidation = new UniqueValidation(metaPrimitive, errorMessageId);
                    }
                    else {
                        // Any rule type not handled above aborts the whole build.
                        throw new RuntimeException("Specified data validation rule not supported: " + modelValidationRule.ruleInfo().getClass().getName());
                    }

                    metaObject.addDataValidation(dataValidation);
                }

                modelEntity = modelStore().entities().get(modelEntity.get().generalization().generalization());
            }
        }
    }

    /**
     * Runs in two passes. Per entity, CHECKEVERYTHING translates the modelled access rules, while
     * any other security level grants one full-access rule. A second pass over leaf types links
     * access rules whose XPath constraints are equivalent.
     */
    protected void initializeSecurity(Map<String, MetaObject> metaObjects) {
        for (Map.Entry<String, MetaObject> metaEntry : metaObjects.entrySet()) {
            // apply throws if the component store has no entity under this MetaObject's name.
            ModelEntity modelEntity = modelStore().entities().apply(metaEntry.getKey());
            MetaObject metaObject = metaEntry.getValue();
            List<ModelAccessRule> accessRules = CollectionConverters.asJava(modelEntity.accessRules());

            if (getProjectModelStore().getSecurity().securityLevel() == ModelSecurityLevel.CHECKEVERYTHING) {
                addMetaObjectAccesses(metaObject, accessRules);

                // The name check below keeps System.User itself out of the extra rule, while every
                // object passing the outer test gets the user-manager rules.
                if (metaObject.isSubClassOf(metaObjects.get("System.User"))) {
                    if (!"System.User".equals(metaObject.getName())) {
                        // special case for specializations of the user entity:
                        // use the settings of the first access rule of System.User
                        ModelAccessRule userRule = modelStore().entities().apply("System.User").accessRules().apply(0);
                        // apply(0) throws if System.User has no access rules. The copied rule
                        // keeps System.User's id, flags, constraint and roles.
                        MetaObjectAccess metaUserObjectAccess = MetaObjectAccess.apply(
                                userRule.id()
                                , userRule.allowCreate()
                                , userRule.allowDelete()
                                , userRule.xPathConstraint()
                                , CollectionConverters.asJava(userRule.allowedUserRoles())
                        );
                        addSystemRights(metaObject, metaUserObjectAccess);
                        addUserSecurity(metaUserObjectAccess, false);
                        metaObject.addMetaObjectAccess(metaUserObjectAccess);
                    }
                    addUserManagerAccessRights(metaObject);
                }
            } else {
                addFullObjectAccess(metaObject);
            }
        }

        // Only leaf types (no sub objects) are processed, but their accesses include all
        // ancestors' via the getSuperObject chain. Because ancestors' access objects are shared,
        // links can reach them from several leaves. Example: rule R1 "[a and b]" on A and R2 "[b
        // and a]" on leaf B end up recording each other's id.
        for (MetaObject metaObject : metaObjects.values()) {
            if (metaObject.getSubObjects().size() > 0)
                continue;

            List<MetaObjectAccess> metaObjectAccesses = new ArrayList<>(metaObject.getMetaObjectAccesses());
            MetaObject myParent = metaObject;

            while ((myParent = myParent.getSuperObject()) != null) {
                metaObjectAccesses.addAll(myParent.getMetaObjectAccesses());
            }

            List<MetaObjectAccess> constraintMetaObjectAccesses = filterOnConstraints(metaObjectAccesses);

            // Compares each pair once (j > i). When the constraints are equal ignoring sequence,
            // both sides record the other's id.
            for (int i = 0; i < constraintMetaObjectAccesses.size(); i++) {
                MetaObjectAccess constraintMetaObjectAccess = constraintMetaObjectAccesses.get(i);
                MxPathConstraint mxPathConstraint = MxPathASTBuilder.buildMxPathConstraintAST(constraintMetaObjectAccess.getXpathConstraint());

                for (int j = i + 1; j < constraintMetaObjectAccesses.size(); j++) {
                    MetaObjectAccess compareConstraintMetaObjectAccess = constraintMetaObjectAccesses.get(j);
                    MxPathConstraint compareMxPathConstraint = MxPathASTBuilder.buildMxPathConstraintAST(compareConstraintMetaObjectAccess.getXpathConstraint());

                    if (compareMxPathConstraint.equalsIgnoreSequence(mxPathConstraint)) {
                        constraintMetaObjectAccess.addMetaObjectAccessWithSameXPathConstraint(compareConstraintMetaObjectAccess.getId());
                        compareConstraintMetaObjectAccess.addMetaObjectAccessWithSameXPathConstraint(constraintMetaObjectAccess.getId());
                    }
                }
            }
        }
    }

    /**
     * Keeps order and drops accesses whose constraint is null, empty or whitespace, since
     * isNotBlank is false for all three.
     */
    private List<MetaObjectAccess> filterOnConstraints(List<MetaObjectAccess> metaObjectAccesses) {
        List<MetaObjectAccess> constraintMetaObjectAccesses = Lists.newArrayListWithCapacity(metaObjectAccesses.size());

        for (MetaObjectAccess metaObjectAccess : metaObjectAccesses) {
            if (StringUtils.isNotBlank(metaObjectAccess.getXpathConstraint())) {
                constraintMetaObjectAccesses.add(metaObjectAccess);
            }
        }

        return constraintMetaObjectAccesses;
    }

    /**
     * Creates one MetaObjectAccess per modelled rule and adds read access to system members first.
     * For System.User the modelled member accesses are ignored in favour of the fixed self-access
     * member set.
     */
    private void addMetaObjectAccesses(MetaObject metaObject, List<ModelAccessRule> accessRules) {
        for (ModelAccessRule accessRule : accessRules) {
            MetaObjectAccess metaObjectAccess = MetaObjectAccess.apply(accessRule.id()
                    , accessRule.allowCreate()
                    , accessRule.allowDelete()
                    , accessRule.xPathConstraint()
                    , CollectionConverters.asJava(accessRule.allowedUserRoles())
            );

            addSystemRights(metaObject, metaObjectAccess);

            if (metaObject.getName().equals("System.User")) {
                // basic self read and write rights for the user entity
                addUserSecurity(metaObjectAccess, false);
            } else {
                // import normal rights: add all read rights and write rights
                for (ModelMemberAccess memberAccess : CollectionConverters.asJava(accessRule.memberAccesses())) {
                    // Uses the attribute's name when the member access names an attribute,
                    // otherwise the association; get() fails if neither is present.
                    String member = memberAccess.attribute().map(AttributePath$.MODULE$::attributeName).orElse(memberAccess::association).get();

                    // READONLY grants read and READWRITE grants read and write. Any other rights
                    // value adds neither, leaving the member hidden.
                    if (memberAccess.accessRights() == ModelMemberAccessRights.READONLY) {
                        metaObjectAccess.addReadAccessMember(member);
                    } else if (memberAccess.accessRights() == ModelMemberAccessRights.READWRITE) {
                        metaObjectAccess.addReadAccessMember(member);
                        metaObjectAccess.addWriteAccessMember(member);
                    }
                }
            }

            metaObject.addMetaObjectAccess(metaObjectAccess);
        }
    }

    /**
     * Grants all project roles one unconstrained rule with a random id. Create follows isCreatable
     * and delete is refused only for remote objects. Every primitive is readable, and only
     * updatable primitives are writable.
     */
    private void addFullObjectAccess(MetaObject metaObject) {
        boolean deletable = !metaObject.isRemote();

        MetaObjectAccess metaObjectAccess = MetaObjectAccess.apply(RandomUuid.weakUuid()
                , metaObject.isCreatable()
                , deletable
                , Option.empty()
                , Lists.newArrayList(getProjectModelStore().getUserRoles().keySet())
        );

        for (MetaPrimitive metaPrimitive : metaObject.getMetaPrimitives()) {
            metaObjectAccess.addReadAccessMember(metaPrimitive.getName());

            if (metaPrimitive.isUpdatable()) {
                metaObjectAccess.addWriteAccessMember(metaPrimitive.getName());
            }
        }

        // Every parent-side association is readable. It is writable only when this object, via
        // isSubClassOf, is on the end from which the association is writable. Example: the parent
        // of an association that is writable only from the child may read it but not write it.
        for (MetaAssociation metaAssociation : metaObject.getMetaAssociationsParent()) {
            metaObjectAccess.addReadAccessMember(metaAssociation.getName());
            if ((metaObject.isSubClassOf(metaAssociation.getParent()) && metaAssociation.getWritableFromParent())
                    || (metaObject.isSubClassOf(metaAssociation.getChild()) && metaAssociation.getWritableFromChild())) {
                metaObjectAccess.addWriteAccessMember(metaAssociation.getName());
            }
        }

        metaObject.addMetaObjectAccess(metaObjectAccess);
    }

    /**
     * Exposes system members for reading only, and only those the object actually has; no write
     * access is granted here.
     */
    private void addSystemRights(MetaObject metaObject, MetaObjectAccess metaObjectAccess) {
        if (metaObject.hasOwnerAttr()) {
            metaObjectAccess.addReadAccessMember("System.owner");
        }

        if (metaObject.hasChangedByAttr()) {
            metaObjectAccess.addReadAccessMember("System.changedBy");
        }

        if (metaObject.hasCreatedDateAttr()) {
            metaObjectAccess.addReadAccessMember("createdDate");
        }

        if (metaObject.hasChangedDateAttr()) {
            metaObjectAccess.addReadAccessMember("changedDate");
        }
    }

    /**
     * Splits all project roles by the manageUsersWithoutRoles flag; each group gets its own
     * constrained rule over user objects.
     */
    private void addUserManagerAccessRights(MetaObject metaObject) {
        Map<String, ModelUserRole> userRoles = getProjectModelStore().getUserRoles();

        // A user with some given role X
        // can view/edit a member IF X can also grant ALL the roles that member has
        // this way you can't escalate by granting users roles that you can't grant
        List<String> managerRoles = Lists.newArrayList();
        List<String> managerWithoutRolesRoles = Lists.newArrayList();
        for (ModelUserRole userRole : userRoles.values()) {
            String userRoleName = userRole.name();

            if (userRole.manageUsersWithoutRoles()) {
                managerWithoutRolesRoles.add(userRoleName);
            } else {
                managerRoles.add(userRoleName);
            }
        }
        // The first condition holds when some role of the target user can be granted by a role the
        // current user holds. The second holds when none of the target's roles lies outside what
        // the current user can grant. Together they require at least one grantable role and no
        // ungrantable one; the second alone also admits users who have no roles.
        String xpath = "System.UserRoles/System.UserRole/System.grantableRoles[reversed()]/System.UserRole/System.UserRoles = '[%CurrentUser%]'";
        String xpathOnlyGrant = "not(System.UserRoles/System.UserRole[not(System.grantableRoles[reversed()]/System.UserRole/System.UserRoles = '[%CurrentUser%]')])";
        addMetaObjectAccessToUser(metaObject, xpath + " and " + xpathOnlyGrant, managerRoles);
        addMetaObjectAccessToUser(metaObject, xpathOnlyGrant, managerWithoutRolesRoles);
    }

    /** @param xpath constraint without the wrapping brackets, which are added here */
    private void addMetaObjectAccessToUser(MetaObject metaObject, String xpath, List<String> roles) {
        // An empty role list adds no rule at all, so a group with no roles leaves no trace.
        if (roles.isEmpty()) {
            return;
        }
        String xPathConstraint = "[" + xpath + "]";
        // These rules never allow create or delete; they only widen read and write on existing
        // users that match the constraint.
        MetaObjectAccess metaObjectAccess = MetaObjectAccess.apply(
                RandomUuid.weakUuid()
                , false
                , false
                , Some.apply(xPathConstraint)
                , roles
        );
        addUserSecurity(metaObjectAccess, true);
        metaObject.addMetaObjectAccess(metaObjectAccess);
    }

    /**
     * The flag picks between the user-manager member sets and the self-access member sets in
     * UserPermissions, adding reads first and then writes.
     */
    private void addUserSecurity(MetaObjectAccess metaObjectAccess, boolean manageOtherRoles) {
        for (String readAccessMember : (manageOtherRoles ? UserPermissions.userManagerReadAccess : UserPermissions.selfReadAccess)) {
            metaObjectAccess.addReadAccessMember(readAccessMember);
        }

        for (String writeAccessMember : (manageOtherRoles ? UserPermissions.userManagerWriteAccess : UserPermissions.selfWriteAccess)) {
            metaObjectAccess.addWriteAccessMember(writeAccessMember);
        }
    }
}
