package com.daltetra.dip.badges;

import com.daltetra.j2ts.annotations.UIModel;

@UIModel
public enum TypeBadge {
    ML, LLM, AGENT
}
