/*
 * Raw data collection carrying a name, created holding the single RawData item passed in.
 */
package com.talbevel.ims.tabhandlers;

public class NamedRawDataCollection extends RawDataCollection
{
    private String _name;

    public NamedRawDataCollection(String name, RawData data)
    {
        _name = name;
        add(data);
    }

    public String getName()
    {
        return _name;
    }
}
