/*
 * Collects optional task search criteria in plain fields, set and read through matching setters
 * and getters, with no checks or logic of its own. The string criteria and the action and object
 * types stay null until they are set. The automatic-execution flag is stored as a Boolean so that
 * null can mean unset. Ten reserved string slots live in one fixed array, addressed by setters
 * numbered 1 to 10 and by a getter that takes that number.
 */
package com.talbevel.llsdk6.imsapi.search;

import com.talbevel.llsdk6.imsapi.type.ActionType;
import com.talbevel.llsdk6.imsapi.type.ObjectType;

/**
 * Criteria for searching tasks. A criterion left unset (null) doesn't restrict the search.
 */
public class TaskObjectQuery {

    private String _name;
    private String _tag;
    private String _description;
    private String _url;
    private String _application;
    private String _category;
    private String _category2;
    private String _category3;
    private Boolean _automaticExecution;
    private ActionType _actionType;
    private ObjectType _objectType;
    /**
     * Fixed at ten slots, where number n maps to index n-1, so setReserved1 writes index 0 and
     * setReserved10 writes index 9; getReserved(0) or getReserved(11) throws
     * ArrayIndexOutOfBoundsException.
     */
    private final String[] _reserved = new String[10];

    public void setName(String name) { _name = name; }
    public void setTag(String tag) { _tag = tag; }
    public void setDescription(String description) { _description = description; }
    public void setURL(String url) { _url = url; }
    public void setApplication(String application) { _application = application; }
    public void setCategory(String category) { _category = category; }
    public void setCategory2(String category) { _category2 = category; }
    public void setCategory3(String category) { _category3 = category; }
    /**
     * Boxes the primitive argument, so once this is called the flag can't be set back to null
     * through this class.
     */
    public void setAutomaticExecution(boolean automatic) { _automaticExecution = Boolean.valueOf(automatic); }
    public void setActionType(ActionType actionType) { _actionType = actionType; }
    public void setObjectType(ObjectType objectType) { _objectType = objectType; }
    public void setReserved1(String value) { _reserved[0] = value; }
    public void setReserved2(String value) { _reserved[1] = value; }
    public void setReserved3(String value) { _reserved[2] = value; }
    public void setReserved4(String value) { _reserved[3] = value; }
    public void setReserved5(String value) { _reserved[4] = value; }
    public void setReserved6(String value) { _reserved[5] = value; }
    public void setReserved7(String value) { _reserved[6] = value; }
    public void setReserved8(String value) { _reserved[7] = value; }
    public void setReserved9(String value) { _reserved[8] = value; }
    public void setReserved10(String value) { _reserved[9] = value; }

    /**
     * The getters return the stored values as they are, null for any criterion that was never set.
     */
    public String getName() { return _name; }
    public String getTag() { return _tag; }
    public String getDescription() { return _description; }
    public String getURL() { return _url; }
    public String getApplication() { return _application; }
    public String getCategory() { return _category; }
    public String getCategory2() { return _category2; }
    public String getCategory3() { return _category3; }
    /** Null when it doesn't matter. */
    public Boolean getAutomaticExecution() { return _automaticExecution; }
    public ActionType getActionType() { return _actionType; }
    public ObjectType getObjectType() { return _objectType; }
    /** The reserved field 1 to 10. */
    public String getReserved(int number) { return _reserved[number - 1]; }
}
