package com.talbevel.ims.util;

import com.talbevel.llsdk6.imsapi.managedobject.User;

import java.util.Comparator;

/**
 * Orders users by unique name (DN), ignoring case, so that the same user found twice counts
 * once in a sorted set.
 */
public class UserComparator implements Comparator
{
    public int compare(Object o1, Object o2)
    {
        return ((User) o1).getUniqueName().compareToIgnoreCase(((User) o2).getUniqueName());
    }
}
