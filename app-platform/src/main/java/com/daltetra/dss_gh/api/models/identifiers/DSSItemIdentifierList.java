/*
 * Wraps a list that may mix any identifier subclasses; it starts empty.
 */
package com.daltetra.dss_gh.api.models.identifiers;

import java.util.ArrayList;
import java.util.List;

public class DSSItemIdentifierList {
    public List<DSSItemIdentifier> dssItemItentifiers = new ArrayList<>();
}
