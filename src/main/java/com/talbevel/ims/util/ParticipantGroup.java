package com.talbevel.ims.util;

/**
 * Class used to represent a group that is part of a participant rule
 *
 */
public class ParticipantGroup {
    protected String uid;
    protected String name;

    /**
     * No checks are made; null values are stored as given.
     */
    public ParticipantGroup(String uid, String name) {
        this.uid = uid;
        this.name = name;
    }

    public String getUniqueId() {
        return uid;
    }
    public String getName() {
        return name;
    }
}
