/*
 * Chooses between all topics or only selected ones; marked @UIModel.
 */
package com.daltetra.dip.filters;

import com.daltetra.j2ts.annotations.UIModel;

@UIModel
public enum TopicsFiltering {
    ALL, SELECTED
}
