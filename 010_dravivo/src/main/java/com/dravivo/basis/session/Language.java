/*
 * Wraps a language object and, at construction, reads its Code attribute through a new system
 * context. It then looks up the right-to-left flag for that code in the project store's language
 * map, so the getters only return these stored values.
 */
package com.dravivo.basis.session;

import com.dravivo.basis.component.LocalComponent;
import com.dravivo.model.settings.ModelLanguage;
import com.dravivo.systemwideinterfaces.core.ILanguage;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;

public class Language implements ILanguage {
    private final IDravivoObject languageObject;
    private final String code;
    private final boolean rightToLeft;

    public Language(final LocalComponent component, final IDravivoObject languageObject) {
        this.languageObject = languageObject;
        this.code = (String) languageObject.getValue(component.core().createSystemContext(), "Code");
        // A code with no entry in the project's language map makes get return null, and the call
        // on it then throws.
        this.rightToLeft = ((ModelLanguage) component.projectStore().getLanguages().get(this.code)).getIsRightToLeft();
    }

    public IDravivoObject getDravivoObject() {
        return this.languageObject;
    }

    public String getCode() {
        return this.code;
    }

    public boolean isRightToLeft() {
        return this.rightToLeft;
    }

}
