package com.talbevel.llsdk6.imsapi.type;

/**
 * Kind of groups that a directory allows as group administrators.
 */
public enum AdminGroupType {

    NONE, ALL
}
