/*
 * Stores the generated external URL in the task session under ExternalTask, once during
 * initialization and again on each raw data update, so the stored value follows changes to the
 * subject; getUser returns the task subject cast to User.
 */
package com.talbevel.ims.tabhandlers;

import com.talbevel.imapi.TabHandlerContext;
import com.talbevel.ims.TheContainer;
import com.talbevel.ims.exception.DataNotFoundException;
import com.talbevel.ims.exception.SubjectNotSetException;
import com.talbevel.ims.exception.TabDataNotFoundException;
import com.talbevel.ims.exception.TabNotFoundException;
import com.talbevel.llsdk6.imsapi.managedobject.User;

import java.util.HashMap;

public class ExternalURLTabHandler extends ExternalTabHandlerBase {

    private static final long serialVersionUID = -3515562232804108396L;

    @Override
    public void initialize (TabHandlerContext context) throws Exception
    {
        // Runs before the URL is built so the inherited configuration and session fields are in
        // place.
        super.initialize ( context );
        String url = generateExternalURL();
        TheContainer.logDebugMessage ( "Setting final URL for task ..." + url, "tasktrack.tmt" );
        _taskSession.setAttribute ( "ExternalTask", url );
    }

    public User getUser() throws SubjectNotSetException, Exception
    {
        return (User)_taskSession.getSubject();
    }

    @Override
    public void updateRawData ( HashMap data ) throws TabNotFoundException, TabDataNotFoundException, DataNotFoundException, Exception
    {
        // The incoming data map is not read; the URL is rebuilt from the configuration and the
        // current subject.
        String url = generateExternalURL();
        TheContainer.logDebugMessage ( "Setting final URL for task ..." + url, "tasktrack.tmt" );
        _taskSession.setAttribute ( "ExternalTask", url );
    }
}
