package com.talbevel.llsdk6.imsapi.type;

/**
 * How deep an organization search goes: the organization only or the whole subtree.
 */
public enum SearchDepthType {

    UNKNOWN, BASE, N
}
