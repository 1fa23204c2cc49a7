/*
 * Identifies a workflow object by an integer type and a string id, with the string form "type id"
 * used for equality and for parsing back.
 */
package com.talbevel.portal.service.workflow.core.impl.approval;

import com.talbevel.idmutils.GUIDGenerator;
import com.talbevel.portal.service.workflow.core.IWFObjectId;

import java.io.Serializable;

public class ApprovalObjectId implements IWFObjectId, Serializable {

    private static final long serialVersionUID = 1787176656901493233L;
    protected int type;
    protected String id;
    /**
     * Caches toString; transient, so it is rebuilt after deserialization, and setType clears it.
     */
    protected transient String stringForm = null;

    public ApprovalObjectId(int type) {
        this.type = type;
        this.id = GUIDGenerator.getGUID();
    }

    public ApprovalObjectId(int type, String id) {
        this.type = type;
        this.id = id;
    }

    /**
     * Parses the toString form: "3 abc" gives type 3 and id "abc"; a string with no space throws
     * ArrayIndexOutOfBoundsException and anything after a second space is dropped.
     */
    public ApprovalObjectId(String id) {
        String[] parts = id.split(" ");
        this.type = Integer.parseInt(parts[0]);
        this.id = parts[1];

    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
        this.stringForm = null;
    }

    public Object getNativeID() {
        return id;
    }

    @Override
    public boolean equals(Object obj) {
        // Any ApprovalObjectId, subclasses included, is equal when its "type id" string matches.
        return obj != null
                && obj instanceof ApprovalObjectId
                && toString().equals(((ApprovalObjectId) obj).toString());
    }

    @Override
    public int hashCode() {
        int hash = 7;
        hash = 47 * hash + this.type;
        hash = 47 * hash + (this.id != null ? this.id.hashCode() : 0);
        return hash;
    }

    @Override
    public String toString() {
        if (stringForm == null) {
            stringForm = String.valueOf(type) + " " + id;
        }
        return stringForm;
    }
}
