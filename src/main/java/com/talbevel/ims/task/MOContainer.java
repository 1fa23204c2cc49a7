/*
 * Declares a serializable container for a multi-valued attribute. It holds the current values,
 * pending additions and deletions, a list of replacement current values, and the object type of
 * the values. Each list is exposed as a Vector.
 */
package com.talbevel.ims.task;

import com.talbevel.llsdk6.imsapi.type.ObjectType;

import java.io.Serializable;
import java.util.Vector;

public interface MOContainer
    extends Serializable
{
    public Vector getCurrentValues();

    public void setAdditions(Vector vValues);

    public Vector addAddition(Object add);

    public Vector removeAddition(Object add);

    public Vector getAdditions();

    public void setDeletions(Vector vValues);

    public Vector addDeletion(Object del);

    public Vector removeDeletion(Object del);

    public Vector getDeletions();

    public ObjectType getParametersObjectType();

    public void setNewCurrentValues(Vector v);

    public Vector getNewCurrentValues();

    public Vector addNewCurrentValue(Object update);
}
