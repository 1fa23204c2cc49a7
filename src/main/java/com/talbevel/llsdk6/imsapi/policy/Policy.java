package com.talbevel.llsdk6.imsapi.policy;

import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;
import com.talbevel.llsdk6.imsapi.policy.rule.TriggerRule;

/**
 * A policy of a role or object: its trigger rule decides to whom it applies.
 */
public interface Policy extends ManagedObject {

    public TriggerRule getTriggerRule();
}
