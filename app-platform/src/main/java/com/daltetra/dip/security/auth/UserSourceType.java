/*
 * Enumerates user source types, each with a default order number. Declaration order differs from
 * these numbers; for example LDAP, at 10, is declared after LOCAL_NO_AUTH at 30.
 */
package com.daltetra.dip.security.auth;

import com.daltetra.j2ts.annotations.UIModel;

@UIModel
public enum UserSourceType {
    LOCAL("LOCAL", 0),
    LOCAL_NO_AUTH("LOCAL_NO_AUTH", 30),
    LDAP("LDAP", 10),
    SAAS("SAAS", 1000),
    AZURE_AD("AZURE_AD", 20),
    PAM("PAM", 100),
    CUSTOM("CUSTOM", 200);

    /**
     * Every constant passes its own identifier here, so this field always equals name().
     */
    String name;
    int defaultOrder;

    UserSourceType(String name, int defaultOrder) {
        this.name = name;
        this.defaultOrder = defaultOrder;
    }

    public int getDefaultOrder() {
        return defaultOrder;
    }
}
