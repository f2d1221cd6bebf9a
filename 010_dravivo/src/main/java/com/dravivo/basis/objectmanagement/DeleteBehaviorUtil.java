/*
 * Builds the list of objects that must go when an object is deleted, by walking its associations
 * according to each association's configured delete behaviour. collectObjectsToDelete is the entry
 * point and recurses through the two private handlers, which fetch related objects and either
 * cascade into them, ignore them, or abort with a DeletePrevention UserException. Callers pass two
 * lists that the walk fills: iterated records every visited object, and toBeDeleted receives the
 * result, with each object added only after the objects it cascades to.
 */
package com.dravivo.basis.objectmanagement;

import com.dravivo.basis.component.LocalComponent;
import com.dravivo.core.CoreException;
import com.dravivo.core.CoreRuntimeException;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;
import com.dravivo.systemwideinterfaces.core.UserException;
import com.dravivo.systemwideinterfaces.core.meta.IMetaAssociation;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public final class DeleteBehaviorUtil {

    private final LocalComponent component;

    public DeleteBehaviorUtil(LocalComponent component) {
        this.component = component;
    }

    public void collectObjectsToDelete(IContext context, IDravivoObject object, List<IDravivoObject> iterated, List<IDravivoObject> toBeDeleted) throws CoreException, UserException {

        // Skipping null and already visited objects stops cycles between associations from
        // recursing forever and keeps duplicates out of toBeDeleted. The contains check uses
        // equals on a List, so it is a linear scan.
        if (object == null || iterated.contains(object))
            return;
        
		// The object is marked visited before recursing, so a cascade that leads back to it
		// returns immediately.
		iterated.add(object);
        // Parent-side associations are handled before child-side ones, so a prevention error from
        // a parent association is raised before any child association is read.
        handleParentAssociations(context, object, iterated, toBeDeleted, component.schemeManager().getMetaObject(object.getType()).getMetaAssociationsParent());

        handleChildAssociations(context, object, iterated, toBeDeleted, component.schemeManager().getMetaObject(object.getType()).getMetaAssociationsChild());
       
        // The object is added last, which gives post-order: if A cascades to B, toBeDeleted holds
        // B before A. When a handler throws, both lists stay partly filled.
        toBeDeleted.add(object);
    }

    private void handleChildAssociations(IContext context, IDravivoObject object, List<IDravivoObject> iterated, List<IDravivoObject> toBeDeleted,
            Collection<? extends IMetaAssociation> associations) throws CoreException, UserException {
        Iterator<? extends IMetaAssociation> i = associations.iterator();
        
        // todo: combine childs (those that point to the same entity) of the same object
        
        while (i.hasNext()) {
            IMetaAssociation association = i.next();
            switch (association.getDeleteBehaviourChild()) {
            case DELETECHILDBUTKEEPPARENTS:
                break;
            case DELETECHILDANDPARENTSASWELL: {
                // Related objects are fetched with the context from createSudoClone, while the
                // error message below uses the caller's context. Each result is fed back into
                // collectObjectsToDelete.
                List<IDravivoObject> list = this.component.core().retrieveByPath(context.createSudoClone(), object, association.getName(), true);
                for (IDravivoObject result : list) {
                    collectObjectsToDelete(context, result, iterated, toBeDeleted);
                }
                break;
            }
            case DELETECHILDONLYIFITHASNOPARENTS: {
                List<IDravivoObject> list = this.component.core().retrieveByPath(context.createSudoClone(), object, association.getName(), true);
                // Any related object at all blocks the delete; the message key comes from the
                // association itself.
                if (list.size() > 0)
                {
                	String internationalizedString = this.component.core().getInternationalizedString(context, association.getDeleteBehaviourChildMessageKey());
					throw new UserException(UserException.ExceptionCategory.DeletePrevention, internationalizedString);
                }
            	break;
            }
            default:
                // This is reached only for an enum value not listed above. It is a runtime
                // exception, unlike the checked UserException used for prevention.
                throw new CoreRuntimeException("Unknown delete behaviour: " + association.getDeleteBehaviourChild());
            }
        }
    }

    private void handleParentAssociations(IContext context, IDravivoObject object, List<IDravivoObject> iterated, List<IDravivoObject> toBeDeleted,
            Collection<? extends IMetaAssociation> associations) throws CoreException, UserException {

        Iterator<? extends IMetaAssociation> i = associations.iterator();

        // todo: combine parents (those that point to the same entity) of the same object

        while (i.hasNext()) {
            IMetaAssociation assoc = i.next();
            // Associations are skipped unless isSubClassOf returns true for the association's
            // parent entity name and this object's type.
            if (!this.component.core().isSubClassOf(assoc.getParent().getName(), object.getType()))
                continue;
            switch (assoc.getDeleteBehaviourParent()) {
            case DELETEPARENTBUTKEEPCHILDS:
                break;
            case DELETEPARENTANDCHILDSASWELL: {
                // Unlike the child-side handler, this retrieveByPath call passes no trailing true
                // argument.
                List<IDravivoObject> list = this.component.core().retrieveByPath(context.createSudoClone(), object, assoc.getName());
                for (IDravivoObject result : list) {
                    collectObjectsToDelete(context, result, iterated, toBeDeleted);
                }
                break;
            }
            case DELETEPARENTONLYIFITHASNOCHILDS: {
                List<IDravivoObject> list = this.component.core().retrieveByPath(context.createSudoClone(), object, assoc.getName());
                if (list.size() > 0)
                {
                	String internationalizedString = this.component.core().getInternationalizedString(context, assoc.getDeleteBehaviourParentMessageKey());
					throw new UserException(UserException.ExceptionCategory.DeletePrevention, internationalizedString);
                }
                break;
            }
			default:
                throw new CoreRuntimeException("Unknown delete behaviour: " + assoc.getDeleteBehaviourParent());
            }
        }
	}
}
