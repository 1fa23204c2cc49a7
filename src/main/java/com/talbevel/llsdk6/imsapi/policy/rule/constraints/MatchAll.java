/*
 * Produces a bare MatchAll element. ScopeRule.wouldMatch treats any instance as matching every
 * object.
 */
package com.talbevel.llsdk6.imsapi.policy.rule.constraints;

/**
 * Constraint that every object matches.
 */
public class MatchAll extends ScopeMatchConstraint {

    public static final MatchAll MATCH_ALL = new MatchAll();

    public String marshall() {
        return "<MatchAll/>";
    }
}
