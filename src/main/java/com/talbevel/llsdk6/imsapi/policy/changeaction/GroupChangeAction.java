package com.talbevel.llsdk6.imsapi.policy.changeaction;

/**
 * A change to the user's membership in the group at the location (its unique name); marshals
 * itself as &lt;Name location="..."/&gt;, Name being its class name.
 */
public abstract class GroupChangeAction extends ChangeAction {

    private static final long serialVersionUID = 1L;

    private String location;

    protected GroupChangeAction(String location) {
        this.location = location;
    }

    public String getLocation() {
        return location;
    }

    public String marshall() {
        return "<" + getClass().getSimpleName() + " location=\"" + xml(location) + "\"/>";
    }
}
