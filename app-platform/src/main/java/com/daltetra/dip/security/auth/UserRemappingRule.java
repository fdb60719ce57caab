/*
 * A plain pair of strings, ruleFrom and ruleTo; the no-argument constructor leaves both null.
 */
package com.daltetra.dip.security.auth;

public class UserRemappingRule {
    public String ruleFrom;
    public String ruleTo;

    public UserRemappingRule() {}

    public UserRemappingRule(String ruleFrom, String ruleTo) {
        this.ruleFrom = ruleFrom;
        this.ruleTo = ruleTo;
    }
}
