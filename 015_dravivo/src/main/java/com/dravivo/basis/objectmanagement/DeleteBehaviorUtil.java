/*
 * Builds the list of objects that must be deleted along with a given object, following the delete
 * behaviour set on each meta association of the object's type. The recursion in
 * collectObjectsToDelete walks parent-side associations, then child-side associations, and appends
 * each object only after everything reached from it. Both handlers share one processed list and
 * one result list with it. A blocking behaviour throws a UserException and stops the whole walk,
 * so the caller either gets a complete list or none.
 */
package com.dravivo.basis.objectmanagement;

import com.dravivo.basis.component.LocalComponent;
import com.dravivo.core.CoreException;
import com.dravivo.core.CoreRuntimeException;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;
import com.dravivo.systemwideinterfaces.core.UserException;
import com.dravivo.systemwideinterfaces.core.meta.IMetaAssociation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class DeleteBehaviorUtil {

    /**
     * Entry point: starts the recursion with a fresh, empty processed list and result list, so no
     * state carries over between calls. The given object is always the last element of the
     * returned list, and an empty list comes back only when the object is null.
     */
    public static List<IDravivoObject> findObjectsToDeleteForDeleteBehaviour(
        final LocalComponent component,
        final IContext context,
        final IDravivoObject dravivoObject
    ) throws CoreException {
        List<IDravivoObject> objectsToDelete = new ArrayList<>();
        // The processed list is kept separate from the result, so an object counts as visited
        // while its related objects are still being collected.
        collectObjectsToDelete(component, context, dravivoObject, new ArrayList<>(), objectsToDelete);
        return objectsToDelete;
    }

    private static void collectObjectsToDelete(
        final LocalComponent component,
        final IContext context,
        final IDravivoObject dravivoObject,
        final List<IDravivoObject> processedObjects,
        final List<IDravivoObject> objectsToDelete
    ) throws CoreException, UserException {
        // The object is marked as processed before any recursion, so a cycle of cascading
        // associations stops here instead of looping forever. The contains check relies on the
        // objects' equals method.
        if (dravivoObject == null || processedObjects.contains(dravivoObject)) {
            return;
        }
        processedObjects.add(dravivoObject);

        final Collection<? extends IMetaAssociation> parentAssociations = component
            .schemeManager()
            .getMetaObject(dravivoObject.getType())
            .getMetaAssociationsParent();
        // Parent-side associations are handled before child-side ones. Because of this, a
        // DeletePrevention error from either side aborts the walk before the object is ever added.
        handleParentAssociations(component, context, dravivoObject, processedObjects, objectsToDelete, parentAssociations);
        final Collection<? extends IMetaAssociation> childAssociations = component
            .schemeManager()
            .getMetaObject(dravivoObject.getType())
            .getMetaAssociationsChild();
        handleChildAssociations(component, context, dravivoObject, processedObjects, objectsToDelete, childAssociations);
        // The object is appended after all its cascaded objects, giving dependents-first order.
        // Example: if deleting A cascades to B, and B cascades to C, the list is [C, B, A].
        objectsToDelete.add(dravivoObject);
    }

    private static void handleChildAssociations(
        final LocalComponent component,
        final IContext context,
        final IDravivoObject dravivoObject,
        final List<IDravivoObject> processedObjects,
        final List<IDravivoObject> objectsToDelete,
        final Collection<? extends IMetaAssociation> childAssociations
    ) throws CoreException, UserException {
        for (IMetaAssociation metaAssociation : childAssociations) {
            switch (metaAssociation.getDeleteBehaviourChild()) {
                case DELETECHILDBUTKEEPPARENTS:
                    break;
                case DELETECHILDANDPARENTSASWELL:
                    // Related objects are fetched through a sudo clone, so the cascade is not
                    // limited by what the caller may read.
                    final List<IDravivoObject> childObjects = component
                        .core()
                        .retrieveByPath(context.createSudoClone(), dravivoObject, metaAssociation.getName(), true);
                    for (IDravivoObject childObject : childObjects) {
                        collectObjectsToDelete(
                            component,
                            context,
                            childObject,
                            processedObjects,
                            objectsToDelete
                        );
                    }
                    break;
                case DELETECHILDONLYIFITHASNOPARENTS:
                    List<IDravivoObject> list = component
                        .core()
                        .retrieveByPath(context.createSudoClone(), dravivoObject, metaAssociation.getName(), true);
                    // Any related object at all blocks the delete. The message is looked up with
                    // the caller's own context, not the sudo clone.
                    if (list.size() > 0) {
                        String errorMessage = component
                            .core()
                            .getInternationalizedString(context, metaAssociation.getDeleteBehaviourChildMessageKey());

                        throw new UserException(UserException.ExceptionCategory.DeletePrevention, errorMessage);
                    }
                    break;
                // Any enum value without its own case ends the walk with a runtime error instead
                // of being ignored.
                default:
                    throw new CoreRuntimeException(
                        "Unknown delete behaviour: " + metaAssociation.getDeleteBehaviourChild()
                    );
            }
        }
    }

    private static void handleParentAssociations(
        final LocalComponent component,
        final IContext context,
        final IDravivoObject dravivoObject,
        final List<IDravivoObject> processedObjects,
        final List<IDravivoObject> objectsToDelete,
        final Collection<? extends IMetaAssociation> parentAssociations
    ) throws CoreException, UserException {
        for (IMetaAssociation metaAssociation : parentAssociations) {
            // Only associations for which isSubClassOf(parent name, object type) holds are
            // evaluated. The others are skipped without checking their delete behaviour.
            if (!component.core().isSubClassOf(metaAssociation.getParent().getName(), dravivoObject.getType())) {
                continue;
            }
            switch (metaAssociation.getDeleteBehaviourParent()) {
                case DELETEPARENTBUTKEEPCHILDS:
                    break;
                case DELETEPARENTANDCHILDSASWELL:
                    // This retrieval uses the three-argument retrieveByPath, unlike the child-side
                    // handler, which passes an extra true flag.
                    final List<IDravivoObject> parentObjects = component
                        .core()
                        .retrieveByPath(context.createSudoClone(), dravivoObject, metaAssociation.getName());
                    for (IDravivoObject parentObject : parentObjects) {
                        collectObjectsToDelete(
                            component,
                            context,
                            parentObject,
                            processedObjects,
                            objectsToDelete
                        );
                    }
                    break;
                case DELETEPARENTONLYIFITHASNOCHILDS:
                    List<IDravivoObject> list = component
                        .core()
                        .retrieveByPath(context.createSudoClone(), dravivoObject, metaAssociation.getName());

                    if (list.size() > 0) {
                        String errorMessage = component
                            .core()
                            .getInternationalizedString(context, metaAssociation.getDeleteBehaviourParentMessageKey());

                        throw new UserException(UserException.ExceptionCategory.DeletePrevention, errorMessage);
                    }
                    break;
                default:
                    throw new CoreRuntimeException(
                        "Unknown delete behaviour: " + metaAssociation.getDeleteBehaviourParent()
                    );
            }
        }
    }
}
