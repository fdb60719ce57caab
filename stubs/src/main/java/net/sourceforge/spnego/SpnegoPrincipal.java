// Stand-in for net.sourceforge.spnego.SpnegoPrincipal (SourceForge SPNEGO, not served by any
// registry): only the members app-platform's SpnegoHelper and its callers use.
package net.sourceforge.spnego;

import java.security.Principal;

/**
 * The Kerberos principal (name@REALM) a Negotiate token authenticated.
 */
public class SpnegoPrincipal implements Principal {
    private final String name;

    public SpnegoPrincipal(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
