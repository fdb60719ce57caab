// Stand-in for com.lastpass.saml.AttributeSet (lastpass-saml-sdk, not served by any registry):
// only the members app-platform's SAMLHelper calls.
package com.lastpass.saml;

import java.util.List;
import java.util.Map;

/**
 * The subject NameID and the attributes (name to values) of a validated SAML assertion.
 */
public class AttributeSet {
    private final String nameId;
    private final Map<String, List<String>> attributes;

    public AttributeSet(String nameId, Map<String, List<String>> attributes) {
        this.nameId = nameId;
        this.attributes = attributes;
    }

    public String getNameId() {
        return nameId;
    }

    public Map<String, List<String>> getAttributes() {
        return attributes;
    }
}
