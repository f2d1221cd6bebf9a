/*
 * Six profile kinds that pair each base kind with an offline variant, each stored with a
 * camel-cased label.
 */
package com.dravivo.webui.model.navigation;

public enum ModelProfileKind  {
    RESPONSIVE("Responsive"),
    RESPONSIVEOFFLINE("ResponsiveOffline"),
    TABLET("Tablet"),
    TABLETOFFLINE("TabletOffline"),
    PHONE("Phone"),
    PHONEOFFLINE("PhoneOffline");

    private String stringValue;

    ModelProfileKind(String aStringValue) {
        stringValue = aStringValue;
    }

    /**
     * Returns the stored label, so TABLETOFFLINE yields "TabletOffline" rather than its constant
     * name.
     */
    public String stringValue() {
        return stringValue;
    }
}
