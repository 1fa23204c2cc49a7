/*
 * Implements MOContainer with four Vectors, for original values, additions, deletions and new
 * current values, plus an object type that starts as ObjectType.UNKNOWN and has no setter.
 * addAddition, addDeletion and addNewCurrentValue skip any value already present by equals, so
 * lists filled only through them hold no duplicates. The set methods replace a list with the
 * caller's own Vector, without copying it. Custom serialization writes the four Vectors, then the
 * type as a marshalled int, and reads them back in the same order.
 */
package com.talbevel.ims.task;

import com.talbevel.llsdk6.imsapi.type.ObjectType;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Vector;

public class MOContainerImpl
    implements MOContainer
{
    private static final long serialVersionUID=  6776764281148478152L;
    private Vector values;
    private Vector deltaPlus;
    private Vector deltaMinus;
    private Vector changesToCurrent;
    private ObjectType objType;

    public MOContainerImpl()
    {
        values = new Vector();
        deltaPlus = new Vector();
        deltaMinus = new Vector();
        objType = ObjectType.UNKNOWN;
        changesToCurrent = new Vector();
    }

    /**
     * Stores the caller's Vector itself, so later changes through either reference are seen by
     * both.
     */
    public MOContainerImpl(Vector vOrigVals)
    {
        values = vOrigVals;
        deltaPlus = new Vector();
        deltaMinus = new Vector();
        objType = ObjectType.UNKNOWN;
        changesToCurrent = new Vector();
    }

    public Vector getCurrentValues()
    {
        return values;
    }

    /**
     * The given Vector becomes the additions list. Passing null makes the next addAddition or
     * getAdditions caller deal with a null list.
     */
    public void setAdditions(Vector v)
    {
        deltaPlus = v;
    }

    public void setNewCurrentValues(Vector v)
    {
        changesToCurrent = v;
    }

    public Vector getNewCurrentValues()
    {
        return changesToCurrent;
    }

    /**
     * Returns the live internal list, not a copy, so the caller sees every later change.
     */
    public Vector addAddition(Object obj)
    {
        if(!deltaPlus.contains(obj))
            deltaPlus.addElement(obj);
        return deltaPlus;
    }

    public Vector removeAddition(Object obj)
    {
        if(deltaPlus.contains(obj))
            deltaPlus.removeElement(obj);
        return deltaPlus;
    }

    public Vector getAdditions()
    {
        return deltaPlus;
    }

    public void setDeletions(Vector v)
    {
        deltaMinus = v;
    }

    public Vector addDeletion(Object obj)
    {
        if(!deltaMinus.contains(obj))
            deltaMinus.addElement(obj);
        return deltaMinus;
    }

    public Vector removeDeletion(Object obj)
    {
        if(deltaMinus.contains(obj))
            deltaMinus.removeElement(obj);
        return deltaMinus;
    }

    public Vector getDeletions()
    {
        return deltaMinus;
    }

    public ObjectType getParametersObjectType()
    {
        return objType;
    }

    public Vector addNewCurrentValue(Object obj)
    {
        if(!changesToCurrent.contains(obj))
            changesToCurrent.addElement(obj);
        return changesToCurrent;
    }

    private void writeObject(ObjectOutputStream oos)
        throws IOException
    {
        oos.writeObject(values);
        oos.writeObject(deltaPlus);
        oos.writeObject(deltaMinus);
        oos.writeObject(changesToCurrent);
        // ObjectType goes out as its marshalled int and comes back through unmarshall, so the read
        // order in readObject must match this write order exactly.
        oos.writeInt(objType.marshall());
    }

    private void readObject(ObjectInputStream ois)
        throws IOException, ClassNotFoundException
    {
        values = (Vector)ois.readObject();
        deltaPlus = (Vector)ois.readObject();
        deltaMinus = (Vector)ois.readObject();
        changesToCurrent = (Vector)ois.readObject();
        objType = ObjectType.unmarshall(ois.readInt());
    }
}
