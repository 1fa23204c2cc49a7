/*
 * Loads the native IdentityMinder library once at class initialization and exposes native calls
 * that set one audit event's fields and then send it with writeEvent; init runs first, from the
 * audit provider.
 */
package com.talbevel.ims.irecorderaudit;

import java.util.Date;

public class IRecorderWrapper
{
    /**
     * Flag which ensures the library is loaded successfully.
     */
    static boolean isLoaded = false;
    /**
     * If loading fails, the class fails to initialize, so any existing instance sees isLoaded as
     * true.
     */
    static
    {
        System.loadLibrary("IdentityMinder");
        isLoaded=true;
    }
    
    public boolean isIRecorderLoaded()
    {
        return isLoaded;
    }
    
    //iRecorder Native Methods
    public native void addStringField(String key,String value);
    public native void addLongField(String key,long value);
    public native void setLog(String value);
    public native void setLocation(String value);
    public native void setStatus(int value);
    public native void setSeverity(String value);
    public native void setDate(Date value);
    public native void setSystem(String value);
    public native void setAction(String value);
    public native void setSrc(String value);
    public native void writeEvent();
    
    //Initialize the iRecorder
    public native void init();
}
