/*
 * Turns the domain model held in the project model store into runtime metadata and then builds one
 * prototype object per type. MetaObjects are created first and keyed by qualified name, then
 * associations are attached and linked to both ends. Next the generalization chains are resolved
 * into super and sub lists, inherited associations are copied, and data validations and access
 * rules are added. All of this mutates the MetaObjects in place. The steps must run in that order:
 * sub names read the map built from super names, inheritance reads super objects and declared
 * associations, and the second security pass reads sub objects and the super chain. Finally,
 * createInstance builds a DravivoObject whose members come from each primitive and association.
 */
package com.dravivo.basis.objectmanagement;

import com.google.common.collect.Lists;
import com.dravivo.basis.component.LocalComponent;
import com.dravivo.basis.conf.UserPermissions;
import com.dravivo.basis.objectmanagement.member.DravivoDateTimeImpl;
import com.dravivo.basis.objectmanagement.member.DravivoHashStringImpl;
import com.dravivo.basis.objectmanagement.member.DravivoObjectReferenceImpl;
import com.dravivo.basis.objectmanagement.member.DravivoObjectReferenceSetImpl;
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
import com.dravivo.basis.objectmanagement.meta.metamodel.MetaPrimitiveRegistry;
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
import com.dravivo.systemwideinterfaces.core.meta.IMetaAssociation;
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive;
import com.dravivo.util.paths.Paths;
import com.dravivo.util.timezone.TimeZoneUtil;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

/**
 * Base class for creating schemas.
 */
abstract class SchemeFactoryBase {

	/**
	 * Used only in createDravivoObjectMember, to build the member object that matches each
	 * primitive.
	 */
	private final MetaPrimitiveRegistry metaPrimitiveRegistry;
	/**
	 * Source of the component store, the project security level and the user roles.
	 */
	private final ProjectModelStore projectModelStore;
	/**
	 * Passed to every MetaObject and to the reference members built in
	 * createAssociationParentChild and createAssociationChildParent.
	 */
	private final ILogManager logManager;

	private ILogManager getLogManager() {
		return logManager;
	}

	private ProjectModelStore getProjectModelStore() {
		return this.projectModelStore;
	}

	/**
	 * Component store that supplies entities, associations and regular expressions to the
	 * initialize methods.
	 */
	protected ComponentModelStore modelStore() {
		return this.projectModelStore.getComponentStore();
	}

	public SchemeFactoryBase(final MetaPrimitiveRegistry metaPrimitiveRegistry, final ProjectModelStore projectModelStore, final ILogManager logManager) {
		this.metaPrimitiveRegistry = metaPrimitiveRegistry;
		this.projectModelStore = projectModelStore;
		this.logManager = logManager;
	}

	/**
	 * Only the two remote source kinds map to a meta source. Any other source, including null
	 * (instanceof is false for null), gives an empty Optional, which marks a locally stored
	 * entity.
	 */
	private Optional<IMetaObjectSource> createMetaObjectSource(ModelEntitySource source) {
		if (source instanceof ModelQueryBasedRemoteEntitySource) {
			return Optional.<IMetaObjectSource>of(new QueryBasedRemoteMetaObjectSource(source.getSourceType(), source.getSourceDocumentName()));
		} else if (source instanceof ModelMaterializedRemoteEntitySource) {
			return Optional.<IMetaObjectSource>of(new MaterializedRemoteMetaObjectSource(source.getSourceType(), source.getSourceDocumentName()));
		}
		return Optional.empty();
	}

	/**
	 * The result is keyed by the MetaObject's name. If two entities produce the same name, the
	 * later put replaces the earlier, and HashMap iteration order decides which one is later. The
	 * generalization name becomes the object's super name and is resolved later by
	 * initializeSuperNames.
	 */
	protected Map<String, MetaObject> initializeMetaObjects(final Map<String, ModelEntity> modelObjects) {
		final Map<String, MetaObject> objects = new HashMap<String, MetaObject>();

		for (final ModelEntity modelObject : modelObjects.values()) {
			final MetaObject metaObject = new MetaObject(
					modelObject.getQualifiedName(),
					modelObject.getGeneralization().getGeneralization(),
					modelObject.getGeneralization().getPersistable(),
					modelObject,
					createMetaObjectSource(modelObject.getSource()),
					modelObject.getModule().getName(),
					getLogManager(),
					getProjectModelStore());

			objects.put(metaObject.getName(), metaObject);
		}

		return objects;
	}

	/**
	 * Builds the System.owner and System.changedBy references to System.User, but only for objects
	 * with no super name. A subtype reaches them through its super objects in
	 * initializeMetaObjectsInheritance, once the returned list has been declared by
	 * initializeParentChildAssociations.
	 */
	protected List<MetaAssociation> initializeDefaultAttributes(final Map<String, MetaObject> metaObjectsMap) {
		final List<MetaAssociation> metaAssociations = new ArrayList<MetaAssociation>();

		for (final MetaObject metaObject : metaObjectsMap.values()) {
			final String superName = metaObject.getSuperName();
			// Treats null and the empty string alike as "no generalization".
			final boolean hasSuperName = !((superName == null) || superName.equals(""));

			if (!hasSuperName) {
				if (metaObject.hasOwnerAttr()) {
					final MetaAssociation metaAssociation = new MetaAssociation();
					// The GUID comes from the fixed association name plus this entity's storage
					// GUID, so each root object gets its own id for its owner association.
					metaAssociation.setModelGUID(NameSpaceUuid.nameUuidFromString("System.owner", metaObject.getModelEntity().getDataStorageGuid()));
					metaAssociation.setParent(metaObject);
					// If the map has no System.User entry, the child is null, and
					// initializeParentChildAssociations would then fail when it calls getChild().
					metaAssociation.setChild(metaObjectsMap.get("System.User"));
					metaAssociation.setName("System.owner");
					metaAssociation.setType(IMetaAssociation.AssociationType.REFERENCE);
					metaAssociation.setOwner(IMetaAssociation.AssociationOwner.DEFAULT);
					metaAssociation.setDeleteBehaviourChild(IMetaAssociation.DeleteBehaviourChild.DELETECHILDBUTKEEPPARENTS);
					metaAssociation.setDeleteBehaviourParent(IMetaAssociation.DeleteBehaviourParent.DELETEPARENTBUTKEEPCHILDS);
					// The keys stay empty because neither delete behaviour chosen here refuses a
					// delete. Only the "only if no parents/children" cases in
					// initializeAssociations set a message key.
					metaAssociation.setI18NDeleteBehaviourChildMessageKey("");
					metaAssociation.setI18NDeleteBehaviourParentMessageKey("");
					metaAssociations.add(metaAssociation);
				}
				if (metaObject.hasChangedByAttr()) {
					final MetaAssociation metaAssociation2 = new MetaAssociation();
					metaAssociation2.setModelGUID(NameSpaceUuid.nameUuidFromString("System.changedBy", metaObject.getModelEntity().getDataStorageGuid()));
					metaAssociation2.setParent(metaObject);
					metaAssociation2.setChild(metaObjectsMap.get("System.User"));
					metaAssociation2.setName("System.changedBy");
					metaAssociation2.setType(IMetaAssociation.AssociationType.REFERENCE);
					metaAssociation2.setOwner(IMetaAssociation.AssociationOwner.DEFAULT);
					metaAssociation2.setDeleteBehaviourChild(IMetaAssociation.DeleteBehaviourChild.DELETECHILDBUTKEEPPARENTS);
					metaAssociation2.setDeleteBehaviourParent(IMetaAssociation.DeleteBehaviourParent.DELETEPARENTBUTKEEPCHILDS);
					metaAssociation2.setI18NDeleteBehaviourChildMessageKey("");
					metaAssociation2.setI18NDeleteBehaviourParentMessageKey("");
					metaAssociations.add(metaAssociation2);
				}
			}
		}
		return metaAssociations;
	}

	/**
	 * Looks up each entity by the MetaObject's name, so modelObjects must use the same
	 * qualified-name keys as initializeMetaObjects, or the loop fails on a null entity. Every
	 * indexed attribute name must resolve to a primitive of the object.
	 */
	protected void initializeIndices(final Map<String, ModelEntity> modelObjects, final Map<String, MetaObject> metaObjectsMap) {
		for (final MetaObject metaObject : metaObjectsMap.values()) {
			final ModelEntity entity = modelObjects.get(metaObject.getName());

			for (final ModelIndex modelIndex : entity.getIndexes()) {
				final MetaObjectIndex index = new MetaObjectIndex();
				index.setModelGUID(modelIndex.getDataStorageGuid());
				for (final ModelIndexedAttribute indexedAttr : modelIndex.getAttributes()) {
					// The ascending flag is kept per attribute, so one index can mix sort
					// directions.
					index.addAttribute(metaObject.getMetaPrimitive(determineAttributeName(indexedAttr)), indexedAttr.getAscending());
				}
				metaObject.addIndex(index);
			}
		}
	}

	/**
	 * System date attributes carry no model attribute, so they map to the fixed member names
	 * "createdDate" and "changedDate". These are the same names that addSystemRights grants read
	 * access to. Any index type other than the three listed stops schema building with an
	 * exception.
	 */
	private String determineAttributeName(final ModelIndexedAttribute indexedAttr) {
		String result;
		switch (indexedAttr.getType()) {
		case CREATEDDATE:
			result = "createdDate";
			break;
		case CHANGEDDATE:
			result = "changedDate";
			break;
		case NORMAL:
			result = indexedAttr.getAttribute().getName();
			break;
		default:
			throw new RuntimeException("Unsupported case statement: " + indexedAttr.getType());
		}
		return result;
	}

	/**
	 * Walks every association in the component store once, not per object. Parent and child are
	 * resolved by qualified name, and a name missing from the map leaves that end null.
	 */
	protected List<MetaAssociation> initializeAssociations(final Map<String, MetaObject> metaObjectsMap) {
		final List<MetaAssociation> metaAssociations = new ArrayList<MetaAssociation>();

		for (final ModelAssociation modelAsscociation : modelStore().getModelerAssociations().values()) {
			final MetaAssociation metaAssociation = new MetaAssociation();
			metaAssociation.setModelGUID(modelAsscociation.getDataStorageGuid());
			// The child is set before the owner and type switches, but the parent is set only
			// after them. Nothing between these steps reads either end.
			metaAssociation.setChild(metaObjectsMap.get(modelAsscociation.getChild().getQualifiedName()));
			metaAssociation.setName(modelAsscociation.getQualifiedName());

			switch (modelAsscociation.getOwner()) {
			case DEFAULT:
				metaAssociation.setOwner(IMetaAssociation.AssociationOwner.DEFAULT);
				break;
			case BOTH:
				metaAssociation.setOwner(IMetaAssociation.AssociationOwner.BOTH);
				break;
			default:
				throw new CoreRuntimeException("Unknown owner type '" + modelAsscociation.getOwner() + "' for association '" + modelAsscociation.getQualifiedName() + "'");
			}

			switch (modelAsscociation.getType()) {
			case REFERENCE:
				metaAssociation.setType(IMetaAssociation.AssociationType.REFERENCE);
				break;
			case REFERENCESET:
				metaAssociation.setType(IMetaAssociation.AssociationType.REFERENCESET);
				break;
			default:
				throw new CoreRuntimeException("Unknown association type '" + modelAsscociation.getType() + "' for association '" + modelAsscociation.getQualifiedName() + "'");
			}

			metaAssociation.setParent(metaObjectsMap.get(modelAsscociation.getParent().getQualifiedName()));

			// In the model, the delete behaviours are phrased from the side being deleted ("me").
			// For example, deleting a child with DELETEMEANDREFERENCES maps to
			// DELETECHILDANDPARENTSASWELL, so its parents are removed too.
			switch (modelAsscociation.getDeleteBehavior().getChildDeleteBehavior()) {
			case DELETEMEANDREFERENCES:
				metaAssociation.setDeleteBehaviourChild(IMetaAssociation.DeleteBehaviourChild.DELETECHILDANDPARENTSASWELL);
				break;
			case DELETEMEBUTKEEPREFERENCES:
				metaAssociation.setDeleteBehaviourChild(IMetaAssociation.DeleteBehaviourChild.DELETECHILDBUTKEEPPARENTS);
				break;
			case DELETEMEIFNOREFERENCES:
				metaAssociation.setDeleteBehaviourChild(IMetaAssociation.DeleteBehaviourChild.DELETECHILDONLYIFITHASNOPARENTS);
				// Only the refusing behaviour needs a user-facing message, so the error message id
				// is stored as a string key. The other two cases leave the key unset.
				metaAssociation.setI18NDeleteBehaviourChildMessageKey(String.valueOf(modelAsscociation.getDeleteBehavior().getChildErrorMessage().getId()));
				break;
			default:
				throw new CoreRuntimeException("Unknown delete behavior '" + modelAsscociation.getType() + "' for association '" + modelAsscociation.getQualifiedName() + "'");
			}

			switch (modelAsscociation.getDeleteBehavior().getParentDeleteBehavior()) {
			case DELETEMEANDREFERENCES:
				metaAssociation.setDeleteBehaviourParent(IMetaAssociation.DeleteBehaviourParent.DELETEPARENTANDCHILDSASWELL);
				break;
			case DELETEMEBUTKEEPREFERENCES:
				metaAssociation.setDeleteBehaviourParent(IMetaAssociation.DeleteBehaviourParent.DELETEPARENTBUTKEEPCHILDS);
				break;
			case DELETEMEIFNOREFERENCES:
				metaAssociation.setDeleteBehaviourParent(IMetaAssociation.DeleteBehaviourParent.DELETEPARENTONLYIFITHASNOCHILDS);
				metaAssociation.setI18NDeleteBehaviourParentMessageKey(String.valueOf(modelAsscociation.getDeleteBehavior().getParentErrorMessage().getId()));
				break;
			default:
				throw new CoreRuntimeException("Unknown delete behavior '" + modelAsscociation.getType() + "' for association '" + modelAsscociation.getQualifiedName() + "'");
			}

			metaAssociations.add(metaAssociation);
		}

		return metaAssociations;
	}

	/**
	 * Registers each association on its parent as a parent-side association and on its child as a
	 * child-side association. With owner BOTH the child also lists it as a parent-side
	 * association, so createMembers later gives the child a member for it as well. A
	 * self-association adds both entries to the same object.
	 */
	protected void initializeParentChildAssociations(final List<MetaAssociation> metaAssociations) {
		for (final MetaAssociation association : metaAssociations) {
			association.getParent().addDeclaredMetaAssociationParent(association);
			association.getChild().addDeclaredMetaAssociationChild(association);
			if (association.getOwner() == IMetaAssociation.AssociationOwner.BOTH) {
				association.getChild().addDeclaredMetaAssociationParent(association);
			}
		}
	}

	/**
	 * Follows each object's generalization chain from nearest to farthest. For example, C extends
	 * B extends A gives C the super names [B, A] and the super object B. The walk stops at an
	 * empty super name or at a name not in the map. Every object gets an entry, even an empty one,
	 * which initializeSubNames relies on.
	 */
	protected Map<String, List<String>> initializeSuperNames(final Map<String, MetaObject> metaObjects) {
		final Map<String, List<String>> superNamesMap = new HashMap<String, List<String>>();

		for (final MetaObject metaObject : metaObjects.values()) {
			final List<String> superNames = new ArrayList<String>();
			final List<MetaObject> superObjects = new ArrayList<MetaObject>();

			String curSuper = metaObject.getSuperName();
			// The chain ends at null or "", the same way initializeDefaultAttributes detects a
			// root object.
			while ((curSuper != null) && !"".equals(curSuper)) {
				final MetaObject superObject = metaObjects.get(curSuper);
				if (superObject == null) {
					break;
				}

				superNames.add(curSuper);
				superObjects.add(superObject);

				curSuper = superObject.getSuperName();
			}

			superNamesMap.put(metaObject.getName(), superNames);
			metaObject.setSuperObjects(superObjects);
			if (superObjects.size() > 0) {
				// The nearest ancestor becomes the direct super object. The second pass of
				// initializeSecurity climbs the hierarchy through this link.
				metaObject.setSuperObject(superObjects.get(0));
			}
		}

		return superNamesMap;
	}

	/**
	 * Compares every pair of objects, so the cost is quadratic in the number of objects. An object
	 * counts as a sub object of Y when Y appears anywhere in its super chain, so indirect subtypes
	 * are included. With C extends B extends A, A gets [B, C], and no object lists itself.
	 */
	protected Map<String, List<String>> initializeSubNames(final Map<String, MetaObject> metaObjects, final Map<String, List<String>> superNamesMap) {

		final Map<String, List<String>> subNamesMap = new HashMap<String, List<String>>();

		for (final MetaObject metaObject : metaObjects.values()) {
			final List<String> subNames = new ArrayList<String>();
			final List<MetaObject> subObjects = new ArrayList<MetaObject>();

			for (final MetaObject subMetaObject : metaObjects.values()) {

				// Needs an entry in superNamesMap for every object, or get returns null and the
				// contains call throws.
				if (superNamesMap.get(subMetaObject.getName()).contains(metaObject.getName())) {
					subNames.add(subMetaObject.getName());
					subObjects.add(subMetaObject);
				}
			}

			subNamesMap.put(metaObject.getName(), subNames);
			metaObject.setSubObjects(subObjects);
		}

		return subNamesMap;
	}

	/**
	 * Copies the declared associations of every ancestor, not just the direct super object, into
	 * the object's association lists. It must run after initializeParentChildAssociations has
	 * declared them and after initializeSuperNames has set the super objects.
	 */
	protected void initializeMetaObjectsInheritance(final Map<String, MetaObject> metaObjectsMap) {
		for (final MetaObject metaObject : metaObjectsMap.values()) {
			for (final MetaObject superObject : metaObject.getSuperObjects()) {
				for (final MetaAssociation metaAssociation : superObject.getDeclaredMetaAssociationsChild()) {
					metaObject.addMetaAssociationChild(metaAssociation);
				}
				for (final MetaAssociation metaAssociation : superObject.getDeclaredMetaAssociationsParent()) {
					metaObject.addMetaAssociationParent(metaAssociation);
				}
			}
		}
	}

	/**
	 * For each object, walks its entity and then each generalization found in the component store.
	 * Rules declared on an ancestor are therefore added to every subtype as well. The walk ends
	 * when the generalization name is not an entity key.
	 */
	protected void initializeDataValidation(final Map<String, MetaObject> metaObjectsMap) {
		for (final Map.Entry<String, MetaObject> mapEntry : metaObjectsMap.entrySet()) {
			final ModelEntity modeleEntity = modelStore().getModelEntities().get(mapEntry.getKey());
			final MetaObject metaObject = mapEntry.getValue();

			ModelEntity curEntity = modeleEntity;
			while (curEntity != null) {
				for (final ModelValidationRule validRule : curEntity.getValidationRules()) {
					// The message is kept as the id of the error text, converted to a string, not
					// as the text itself.
					final String errorMessage = String.valueOf(validRule.getErrorMessage().getId());
					// Rule attributes are qualified. The part after the last dot is the primitive
					// name; for example, "Mod.Order.Total" becomes "Total".
					final MetaPrimitive metaPrimitive = metaObject.getMetaPrimitive(StringUtils.substringAfterLast(validRule.getAttribute(), "."));
					DataValidation dataValidation;
					if (validRule.getRuleInfo() instanceof ModelUniqueRuleInfo) {
						dataValidation = new UniqueValidation(metaPrimitive, errorMessage);
					} else if (validRule.getRuleInfo() instanceof ModelRequiredRuleInfo) {
						dataValidation = new RequiredValidation(metaPrimitive, errorMessage);
					} else if (validRule.getRuleInfo() instanceof ModelMaxLengthRuleInfo) {
						final ModelMaxLengthRuleInfo ruleInfo = (ModelMaxLengthRuleInfo)validRule.getRuleInfo();
						dataValidation = new LengthValidation(metaPrimitive, errorMessage, ruleInfo.getMaxLength());
					} else if (validRule.getRuleInfo() instanceof ModelRegExRuleInfo) {
						final ModelRegExRuleInfo ruleInfo = (ModelRegExRuleInfo)validRule.getRuleInfo();
						// The rule stores a reference to a regular expression, and the pattern
						// text is fetched from the component store.
						dataValidation = new RegExValidation(metaPrimitive, errorMessage, ((ModelRegularExpression) modelStore().getRegexs().get(ruleInfo.getRegularExpression())).getRegEx());
					} else if (validRule.getRuleInfo() instanceof ModelRangeRuleInfo) {
						final ModelRangeRuleInfo ruleInfo = (ModelRangeRuleInfo)validRule.getRuleInfo();
						// Each bound is either a fixed value parsed with the primitive's type or a
						// reference to another attribute, depending on its use flag. The two
						// bounds are chosen independently.
						dataValidation = new RangeValidation(metaPrimitive, errorMessage,
								ruleInfo.getUseMinValue() ? new FixedValue(metaPrimitive.getType(), ruleInfo.getMinValue()) : new AttributeValue(ruleInfo.getMinAttribute()),
								ruleInfo.getUseMaxValue() ? new FixedValue(metaPrimitive.getType(), ruleInfo.getMaxValue()) : new AttributeValue(ruleInfo.getMaxAttribute()),
								ruleInfo.getTypeOfRange());
					} else if (validRule.getRuleInfo() instanceof ModelEqualsToRuleInfo) {
						final ModelEqualsToRuleInfo ruleInfo = (ModelEqualsToRuleInfo)validRule.getRuleInfo();
						dataValidation = new EqualsToValidation(metaPrimitive, errorMessage,
								ruleInfo.getUseValue() ? new FixedValue(metaPrimitive.getType(), ruleInfo.getEqualsToValue()) : new AttributeValue(ruleInfo.getEqualsToAttribute()));
					} else {
						throw new RuntimeException("Specified data validation rule not supported: " + validRule.getRuleInfo().getClass().getName());
					}
					metaObject.addDataValidation(dataValidation);
				}

				// Climbs to the generalization by name. If the name is unknown or empty, get
				// returns null and the loop ends.
				curEntity = modelStore().getModelEntities().get(curEntity.getGeneralization().getGeneralization());
			}
		}
	}

	/**
	 * The first pass gives each object its access rules. The second pass, for leaf objects only,
	 * links accesses whose XPath constraints match. The second pass needs the sub objects and
	 * super object links set by initializeSubNames and initializeSuperNames.
	 */
	protected void initializeSecurity(final Map<String, MetaObject> metaObjectsMap) {

		// Add rights for each objects
		for (final Map.Entry<String, MetaObject> mapEntry : metaObjectsMap.entrySet()) {
			final ModelEntity modelObject = modelStore().getModelEntities().get(mapEntry.getKey());
			final MetaObject metaObject = mapEntry.getValue();
			final List<ModelAccessRule> accessRules = modelObject.getAccessRules();

			// Below the CHECKEVERYTHING level, the modelled access rules are ignored and every
			// object gets full access for all project roles.
			if (getProjectModelStore().getSecurity().getSecurityLevel() == ModelSecurityLevel.CHECKEVERYTHING) {
				addMetaobjectAccesses(metaObject, accessRules);

				// Subtypes of System.User need both self-service rights and user-manager rights.
				// The name check keeps System.User itself, which has already received its self
				// rights in addMetaobjectAccesses, from getting a second copy.
				if (metaObject.isSubClassOf(metaObjectsMap.get("System.User"))) {
					if (!"System.User".equals(metaObject.getName())) {
						// Reuses only the first access rule of System.User, so System.User must
						// have at least one rule, or get(0) throws.
						final ModelAccessRule accessRule = modelStore().getModelEntities().get("System.User").getAccessRules().get(0);
						final MetaObjectAccess objectAccess = new MetaObjectAccess(accessRule.getId(), accessRule.getAllowCreate(), accessRule.getAllowDelete(), accessRule.getXPathConstraint(),
								accessRule.getAllowedUserRoles());

						addSystemRights(metaObject, objectAccess);
						addUserSecurity(objectAccess, false);

						metaObject.addMetaObjectAccess(objectAccess);
					}
					// Also runs for System.User itself, so every user type gets the two
					// user-manager accesses.
					addUserManagerAccessRights(metaObject);
				}
			} else {
				addFullObjectAccess(metaObject);
			}
		}

	    // Search and mark accesses of leaf objects that share the same XPath constraint
		for (final MetaObject metaObject : metaObjectsMap.values()) {
			// Only leaves are handled, because a leaf's gathered list already contains the
			// accesses of all its ancestors.
			if (metaObject.getSubObjects().size() > 0) {
				continue;
			}

			// Gathers this object's accesses plus those of every ancestor, following
			// getSuperObject. The ancestor accesses are the same objects stored on the ancestors,
			// so links made here also show on them.
			final List<MetaObjectAccess> accesses = new ArrayList<MetaObjectAccess>(metaObject.getMetaObjectAccesses());
			MetaObject currentObject = metaObject;
			while ((currentObject = currentObject.getSuperObject()) != null) {
				accesses.addAll(currentObject.getMetaObjectAccesses());
			}

			final List<MetaObjectAccess> relevantAccesses = filterOnConstraints(accesses);
			for (int i = 0; i < relevantAccesses.size(); i++) {
				final MetaObjectAccess currentAccess = relevantAccesses.get(i);
				// The constraint is parsed into an AST so that a textual difference alone does not
				// stop two accesses from matching.
				MxPathConstraint currentXPath = MxPathASTBuilder.buildMxPathConstraintAST(currentAccess.getXpathConstraint());

				for (int j = i + 1; j < relevantAccesses.size(); j++) {
					final MetaObjectAccess comparedAccess = relevantAccesses.get(j);
					final MxPathConstraint comparedXPath = MxPathASTBuilder.buildMxPathConstraintAST(comparedAccess.getXpathConstraint());
					// When a match is found, each access records the other's id, so the link is
					// mutual. Each pair is visited once because j starts after i.
					if (comparedXPath.equalsIgnoreSequence(currentXPath)) {
						currentAccess.addMetaObjectAccessWithSameXPathConstraint(comparedAccess.getId());
						comparedAccess.addMetaObjectAccessWithSameXPathConstraint(currentAccess.getId());
					}
				}
			}
		}
	}

	/**
	 * Drops accesses whose constraint is null, empty or whitespace only, since those have nothing
	 * to compare. For example, the full access built with "" is removed here.
	 */
	private List<MetaObjectAccess> filterOnConstraints(final List<MetaObjectAccess> accesses) {
		final List<MetaObjectAccess> result = Lists.newArrayListWithCapacity(accesses.size());
		for (final MetaObjectAccess access : accesses) {
			if (StringUtils.isNotBlank(access.getXpathConstraint())) {
				result.add(access);
			}
		}
		return result;
	}

	/**
	 * Each modelled rule becomes one MetaObjectAccess carrying the same id, create and delete
	 * flags, constraint and roles. System members are always readable.
	 */
	private void addMetaobjectAccesses(final MetaObject metaObject, final List<ModelAccessRule> accessRules) {
		for (final ModelAccessRule accessRule : accessRules) {
			final MetaObjectAccess objectAccess = new MetaObjectAccess(accessRule.getId(), accessRule.getAllowCreate(), accessRule.getAllowDelete(), accessRule.getXPathConstraint(),
					accessRule.getAllowedUserRoles());

			addSystemRights(metaObject, objectAccess);

			// For System.User the member rights in the model are ignored, and the fixed
			// self-access lists from UserPermissions are used.
			if (metaObject.getName().equals("System.User")) {
				addUserSecurity(objectAccess, false);
			} else {
				for (final ModelMemberAccess memberAccess : accessRule.getMemberAccesses()) {
					// A member access names either an attribute path, reduced by Paths to its
					// attribute name, or an association when the attribute is "".
					String memberName = !"".equals(memberAccess.getAttribute()) ? Paths.getAttributeName(memberAccess.getAttribute()) : memberAccess.getAssociation();

					// READWRITE grants both read and write. Any other right adds no member, so
					// that member stays inaccessible under this rule.
					if (memberAccess.getAccessRights() == ModelMemberAccessRights.READONLY) {
						objectAccess.addReadAccessMember(memberName);
					} else if (memberAccess.getAccessRights() == ModelMemberAccessRights.READWRITE) {
						objectAccess.addReadAccessMember(memberName);
						objectAccess.addWriteAccessMember(memberName);
					}
				}
			}

			metaObject.addMetaObjectAccess(objectAccess);
		}

	}

	private void addFullObjectAccess(final MetaObject metaObject) {


		// Remote objects are read only: no create, no delete and no writable attributes.
		final boolean readOnly = metaObject.isRemote();

	    // The random id is never compared. Because the constraint is "", filterOnConstraints drops
	    // this access from the matching pass.
	    final MetaObjectAccess objectAccess = new MetaObjectAccess(
	    		UUID.randomUUID(), !readOnly, !readOnly, "",
	    		Lists.newArrayList(getProjectModelStore().getUserRoles().keySet())
	    		);

		// Add attributes and associations
		for (final IMetaPrimitive primitive : metaObject.getMetaPrimitives()) {
			objectAccess.addReadAccessMember(primitive.getName());
			if (!readOnly) {
				objectAccess.addWriteAccessMember(primitive.getName());
			}
		}
		for (final MetaAssociation parentAssociation : metaObject.getMetaAssociationsParent()) {
			objectAccess.addReadAccessMember(parentAssociation.getName());

			// A parent association on a remote object is writable only when it is local to remote.
			// All other associations on a read-only object stay readable but not writable.
			if (readOnly && !parentAssociation.isLocalToRemote()) continue;
			objectAccess.addWriteAccessMember(parentAssociation.getName());

		}
		metaObject.addMetaObjectAccess(objectAccess);
	}

	/**
	 * Grants read access, never write access, to whichever system members the object has. The
	 * member names match those used in initializeDefaultAttributes and determineAttributeName.
	 */
	private void addSystemRights(final MetaObject metaObject, final MetaObjectAccess objectAccess) {
		if (metaObject.hasOwnerAttr()) {
			objectAccess.addReadAccessMember("System.owner");
		}
		if (metaObject.hasChangedByAttr()) {
			objectAccess.addReadAccessMember("System.changedBy");
		}
		if (metaObject.hasCreatedDateAttr()) {
			objectAccess.addReadAccessMember("createdDate");
		}
		if (metaObject.hasChangedDateAttr()) {
			objectAccess.addReadAccessMember("changedDate");
		}
	}

	/**
	 * Sorts the roles into those flagged to manage users without roles and all others. Each group
	 * gets its own user-manager access; a group with no roles gets none.
	 */
	private void addUserManagerAccessRights(final MetaObject metaObject) {
		final Map<String, ModelUserRole> userRoles = getProjectModelStore().getUserRoles();

		final List<String> userManagerRoles = Lists.newArrayList();
		final List<String> userManagerWithoutRolesRoles = Lists.newArrayList();

		for (final ModelUserRole role : userRoles.values()) {
			final String roleName = role.getName();
			if (role.getManageUsersWithoutRoles()) {
				userManagerWithoutRolesRoles.add(roleName);
			} else {
				userManagerRoles.add(roleName);
			}
		}

		// Under XPath semantics, this part holds when at least one role of the user can be granted
		// by a role of the current user.
		final String GRANTABLE_ROLES_CONSTRAINT = "System.UserRoles/System.UserRole/System.grantableRoles[reversed()]/System.UserRole/System.UserRoles = '[%CurrentUser%]'";
		// This part holds when the user has no role that the current user cannot grant. A user
		// with no roles passes, and the combined constraint above adds the demand for at least one
		// grantable role.
		final String NO_REVERSED_ROLE_CONSTRAINT = "not(System.UserRoles/System.UserRole[not(System.grantableRoles[reversed()]/System.UserRole/System.UserRoles = '[%CurrentUser%]')])";

		addMetaObjectAccessToUser(metaObject, GRANTABLE_ROLES_CONSTRAINT + " and " + NO_REVERSED_ROLE_CONSTRAINT, userManagerRoles);
		addMetaObjectAccessToUser(metaObject, NO_REVERSED_ROLE_CONSTRAINT, userManagerWithoutRolesRoles);
	}

	private void addMetaObjectAccessToUser(final MetaObject metaObject, final String xPathConstraint, final List<String> allowedRoles) {
		if (!allowedRoles.isEmpty()) {
			// No create or delete. The constraint is wrapped in brackets to form a predicate, for
			// example "[A and B]".
			final MetaObjectAccess objectAccess = new MetaObjectAccess(UUID.randomUUID(), false, false, "[" + xPathConstraint + "]", allowedRoles);
			addUserSecurity(objectAccess, true);
			metaObject.addMetaObjectAccess(objectAccess);
		}
	}

	/**
	 * Picks the user-manager lists when managing other users, and the self lists otherwise. Read
	 * and write members are added separately.
	 */
	private void addUserSecurity(final MetaObjectAccess objectAccess, final boolean userManagerMode) {
		for (final String userAttributeReadOnly : (userManagerMode ? UserPermissions.userManagerReadAccess : UserPermissions.selfReadAccess)) {
			objectAccess.addReadAccessMember(userAttributeReadOnly);
		}
		for (final String userAttributeWrite : (userManagerMode ? UserPermissions.userManagerWriteAccess : UserPermissions.selfWriteAccess)) {
			objectAccess.addWriteAccessMember(userAttributeWrite);
		}
	}

	/**
	 * Builds one prototype instance per MetaObject, keyed by its name, in a map presized to the
	 * number of objects.
	 */
	protected Map<String, DravivoObject> initializeObjectInstances(final Map<String, MetaObject> metaObjectsMap, final LocalComponent component) {
		final Map<String, DravivoObject> objectsMap = new HashMap<String, DravivoObject>(metaObjectsMap.size());

		for (final MetaObject metaObject : metaObjectsMap.values()) {
			objectsMap.put(metaObject.getName(), createInstance(metaObject, component));
		}

		return objectsMap;
	}

	/**
	 * The metaObject is the type of the instance to create
	 */
	protected DravivoObject createInstance(final MetaObject metaObject, final LocalComponent component) {
		// The member map is passed to the object first and filled afterwards by createMembers,
		// because each member needs the object as its parent.
		if (metaObject == null) throw new IllegalArgumentException("Meta object should not be null");

		Map<String, DravivoObjectMember<?>> members = new HashMap<String, DravivoObjectMember<?>>();
		DravivoObject object = new DravivoObjectImpl(metaObject, members, component);

		createMembers(metaObject, object, members);

		object.setHasOwnerAttribute(metaObject.hasOwnerAttr());
		object.setHasChangedByAttribute(metaObject.hasChangedByAttr());
		object.setHasChangedDateAttribute(metaObject.hasChangedDateAttr());
		object.setHasCreatedDateAttribute(metaObject.hasCreatedDateAttr());
		return object;
	}

	/**
	 * Members are added in order: primitives, parent-side associations, then child-side
	 * associations. A later put under the same name replaces an earlier one, so when an
	 * association is both parent-side and child-side here, the child-side member is kept.
	 */
	private void createMembers(final MetaObject metaObject, final DravivoObject object, final Map<String, DravivoObjectMember<?>> members) {
		for (final IMetaPrimitive primitive : metaObject.getMetaPrimitives()) {
			members.put(primitive.getName(), createPrimitive(primitive, object));
		}
		for (final MetaAssociation assoc : metaObject.getMetaAssociationsParent()) {
			members.put(assoc.getName(), createAssociationParentChild(assoc, object));
		}
		for (final MetaAssociation assoc : metaObject.getMetaAssociationsChild()) {
			DravivoObjectMember<?> obj = createAssociationChildParent(assoc, object);
			if (obj != null) {
				members.put(assoc.getName(), obj);
			}
		}
	}

	/**
	 * A REFERENCE member points at the child type and carries a flag that is true only for owner
	 * BOTH. A REFERENCESET member receives the whole association.
	 */
	private DravivoObjectMember<?> createAssociationParentChild(final MetaAssociation metaAssociation, final DravivoObject object) {
		if (metaAssociation == null) throw new IllegalArgumentException("Association should not be null");
		if (metaAssociation.getType() == null) throw new IllegalArgumentException("Association type should not be null");

		DravivoObjectMember<?> member;
		switch (metaAssociation.getType()) {
		case REFERENCE:
			member = new DravivoObjectReferenceImpl(getLogManager().getLogNode("ObjectManagement"), metaAssociation.getName(), metaAssociation.getChild().getName(), metaAssociation.getOwner() == IMetaAssociation.AssociationOwner.BOTH);
			break;
		case REFERENCESET:
			member = new DravivoObjectReferenceSetImpl(getLogManager(), metaAssociation, metaAssociation.getChild().getName());
			break;
		default:
			throw new CoreRuntimeException("Unknown association type '" + metaAssociation.getType() + "' for association '" + metaAssociation.getName() + "'");
		}
		member.setParentObject(object);
		return member;
	}

	/**
	 * With owner DEFAULT, the child side gets no member and null is returned, so createMembers
	 * skips it. Only owner BOTH gives the child a member that points back at the parent type.
	 */
	private  DravivoObjectMember<?> createAssociationChildParent(final MetaAssociation metaAssociation, final DravivoObject object) {
		if (metaAssociation == null) throw new IllegalArgumentException("Association should not be null");
		if (metaAssociation.getType() == null) throw new IllegalArgumentException("Association type should not be null");

		DravivoObjectMember<?> member = null;
		switch (metaAssociation.getOwner()) {
		case DEFAULT:
			break;
		case BOTH:
			switch (metaAssociation.getType()) {
			case REFERENCE:
				// This branch runs only for owner BOTH, so the flag passed here is always true.
				member = new DravivoObjectReferenceImpl(getLogManager().getLogNode("ObjectManagement"), metaAssociation.getName(), metaAssociation.getParent().getName(), metaAssociation.getOwner() == IMetaAssociation.AssociationOwner.BOTH);
				break;
			case REFERENCESET:
				member = new DravivoObjectReferenceSetImpl(getLogManager(), metaAssociation, metaAssociation.getParent().getName());
				break;
			default:
				throw new CoreRuntimeException("Unknown association type '" + metaAssociation.getType() + "' for association '" + metaAssociation.getName() + "'");
			}
			break;
		default:
			throw new CoreRuntimeException("Unknown owner type '" + metaAssociation.getOwner() + "' for association '" + metaAssociation.getName() + "'");
		}

		if (member != null) {
			member.setParentObject(object);
		}

		return member;
	}

	/**
	 * Sets the initial value only for stored values whose default does not contain a "[%" token,
	 * because such defaults are resolved elsewhere. Each type handles an empty default
	 * differently.
	 */
	private DravivoObjectMember<?> createPrimitive(final IMetaPrimitive primitive, final DravivoObject object) {
		DravivoObjectMember<?> primitiveMember = createDravivoObjectMember(primitive, object);

		final IMetaPrimitive.PrimitiveType primitiveType = primitive.getType();
		final String defaultValue = primitive.getDefaultValue();
		// Calculated values and token defaults keep whatever state the registry gave the member.
		if (primitive.getValueType() == IMetaPrimitive.ValueType.StoredValue && !defaultValue.contains("[%")) {
			if (primitiveType == IMetaPrimitive.PrimitiveType.DateTime && !"".equals(defaultValue)) {
				DateFormat formatter = null;
				// The format is chosen by length: 19 characters for seconds, 16 for minutes and 10
				// for a date alone. A default of any other length leaves no initial value and
				// raises no error.
				if (defaultValue.length() == 19) {
					formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				} else if (defaultValue.length() == 16) {
					formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
				} else if (defaultValue.length() == 10) {
					formatter = new SimpleDateFormat("yyyy-MM-dd");
				}

				try {
					if (formatter != null) {
						// Defaults are read as UTC, so the stored instant does not depend on the
						// server's time zone.
						formatter.setTimeZone(TimeZoneUtil.getUTCTimeZone());
						final Date date = formatter.parse(defaultValue);
						((DravivoDateTimeImpl) primitiveMember).setInitialValue(date);
					}
				} catch (final ParseException e) {
					throw new CoreRuntimeException("Failed to parse date default value '" + defaultValue + "'", e);
				}
			} else if (IMetaPrimitive.PrimitiveType.String.equals(primitiveType) && "".equals(defaultValue)) {
				primitiveMember.setInitialValue(null);
			} else if (!IMetaPrimitive.PrimitiveType.Binary.equals(primitiveType)) {
				if (IMetaPrimitive.PrimitiveType.HashString.equals(primitiveType) && !"".equals(defaultValue)) {
					((DravivoHashStringImpl) primitiveMember).setInitialValue(defaultValue);
				} else if (!IMetaPrimitive.PrimitiveType.HashString.equals(primitiveType) && !IMetaPrimitive.PrimitiveType.AutoNumber.equals(primitiveType)) {
					primitiveMember.parseInitialValueFromString(defaultValue);
				}
			}
		}

		return (primitiveMember);
	}

	/**
	 * The registry builds a member of the class that fits the primitive, and the member is tied to
	 * its owning object before it is returned.
	 */
	private DravivoObjectMember<?> createDravivoObjectMember(final IMetaPrimitive primitive, final DravivoObject object) {
		DravivoObjectMember<?> dravivoMember = metaPrimitiveRegistry.createDravivoObjectMember(primitive);

		dravivoMember.setParentObject(object);

		return dravivoMember;
	}

}
