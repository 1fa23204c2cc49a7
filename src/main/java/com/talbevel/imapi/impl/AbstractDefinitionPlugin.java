/*
 * Shared base for definition plugins, where a subclass supplies its plugin key. The name,
 * description and single type key are all built from that key plus a tag given at construction.
 * Start only raises a flag, and init and cleanup do nothing.
 */
package com.talbevel.imapi.impl;

import com.talbevel.llsdk6.imsapi.plugin.ImsPlugin;

import java.util.List;
import java.util.Vector;

public abstract class AbstractDefinitionPlugin implements ImsPlugin
{
    private String fieldClassName;
    private String fieldDisplayName;
    private String tag;
    private boolean separator;

    protected abstract String getPluginKey();

    protected boolean started;

    public AbstractDefinitionPlugin(String tag)
    {
        this.tag = tag;
    }

    public String getDescription()
    {
        // Key and tag are joined with no separator, so key "ServletDefinition" with tag "A" gives
        // "ServletDefinitionA", and a null tag appends "null".
        return getPluginKey() + getTag();
    }

    public String getName()
    {
        return getPluginKey() + getTag();
    }

    public List getPluginTypeKeys()
    {
        // A new one-element list is built on each call.
        Vector tempVector = new Vector();
        tempVector.add(getPluginKey());
        return tempVector;
    }

    public void init()
    {
    }

    public void cleanup()
    {
    }

    public boolean isStarted()
    {
        return started;
    }

    public void start()
    {
        // Cleanup here leaves the flag set, so isStarted stays true afterwards.
        started = true;
    }

    public String getClassName()
    {
        return fieldClassName;
    }

    public void setClassName(String className)
    {
        this.fieldClassName = className;
    }

    public String getDisplayName()
    {
        return fieldDisplayName;
    }

    public void setDisplayName(String displayName)
    {
        this.fieldDisplayName = displayName;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public boolean isSeparator() {
        return separator;
    }

    public void setSeparator(boolean separator) {
        this.separator = separator;
    }
}
