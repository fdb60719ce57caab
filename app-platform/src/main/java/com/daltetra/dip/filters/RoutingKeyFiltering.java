/*
 * Chooses between all routing keys or only selected ones; marked @UIModel.
 */
package com.daltetra.dip.filters;

import com.daltetra.j2ts.annotations.UIModel;

@UIModel
public enum RoutingKeyFiltering {
    ALL, SELECTED
}
