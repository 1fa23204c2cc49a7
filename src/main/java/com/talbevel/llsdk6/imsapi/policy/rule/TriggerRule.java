package com.talbevel.llsdk6.imsapi.policy.rule;

/**
 * Rule that decides to whom a policy applies. Rules are stored in their marshalled XML form.
 */
public abstract class TriggerRule {

    public abstract String marshall();
}
