/*
 * Constant values and field keys used to build native recorder audit events: category, system and
 * source strings, key names, one-letter severities and integer status codes, all used unqualified
 * by IRecorderWriter.
 */
package com.talbevel.ims.irecorderaudit;

public interface IRecorderFields
{
    //SCC required fields.
    String SCC_CATEGORY = "Identity Management";
    /**
     * The writer passes one of these to setSystem for each event: object management for attribute
     * writes, relationship management for RELATIONSHIP profiles.
     */
    String SCC_SYSTEM_OBJECT = "Object Management";
    String SCC_SYSTEM_RELATION = "Relationship Management";
    /**
     * Passed to setLog, not setSrc; setSrc gets the environment name.
     */
    String SCC_SRC = "CA Identity Manager";


    //IM specific fields
    String IDM_MANAGE_ADMINID           = "AdminID";
    String IDM_MANAGE_ADMINNAME         = "AdminUniqueName";

    String IDM_MANAGE_OBJECTTYPE        = "ObjectType";
    String IDM_MANAGE_OBJECTID          = "ObjectID";
    String IDM_MANAGE_OBJECTNAME        = "ObjectUniqueName";

    String IDM_OBJ_ATTRTYPE             = "AttrType";
    String IDM_OBJ_ATTRNAME             = "AttrName";
    String IDM_OBJ_ATTROLDVALUE         = "AttrOldValue";
    String IDM_OBJ_ATTRNEWVALUE         = "AttrNewValue";

    String IDM_RELATION_CONTAINERTYPE 	= "ContainerType";
    String IDM_RELATION_CONTAINERID 	= "ContainerID";
    String IDM_RELATION_CONTAINERNAME 	= "ContainerUniqueName";

    String IDM_TRANSACTIONID    = "transactionid";
    String IDM_EVENTSTATE       = "eventstate";
    String IDM_EVENTID          = "eventid";
    String IDM_TASKOID          = "taskoid";
    String IDM_TASKNAME         = "taskname";
    String IDM_INFO             = "EventInfo"; //eventDescription

    //SCC Severity Levels
    String SEVERITY_INFO        = "I";
    String SEVERITY_WARNING     = "W";
    String SEVERITY_CRITICAL    = "C";
    String SEVERITY_FATAL       = "F";

    //SCC Event status Levels
    int RESULT_NONE             = 2;
    int RESULT_SUCCESS          = 0;
    int RESULT_FAILURE          = 1;

}
