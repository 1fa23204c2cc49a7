package com.talbevel.ims.tabhandlers;

import com.talbevel.imapi.TabHandlerMetaDataContext;
import com.talbevel.ims.IMSEvent;

import java.util.Collections;
import java.util.Vector;

/**
 * AddSecretKeyTabHandler does not modify any user-visible data,
 * but pushes an event once its generateEvents method is called.  The event pushed
 * corresponds to the event name returned by getEventsGeneratedFromTab().
 *
 */
public class AddSecretKeyTabHandler extends TabHandlerBase
{

	/**
	 * Shared by all instances. The single name must match the event built in generateEvents.
	 */
	static Vector events = new Vector(Collections.singletonList("AddSecretKeyEvent"));


	public AddSecretKeyTabHandler()
	{
		super();
	}
	
    public Vector getEventsGeneratedFromTab(TabHandlerMetaDataContext mdcontext) throws Exception
    {
        return AddSecretKeyTabHandler.events;
    }
    
	public void generateEvents() throws Exception
	{
		IMSEvent assign = new IMSEvent(_taskSession, "AddSecretKeyEvent")
		{
			// The event does no work of its own; execute only returns 1.
			public int execute()
			{
				return 1;
			}
		};

		// Workflow settings are applied before the event is queued.
		TabHandlerHelper.setTaskWorkflow(assign, _configProperties);
		_taskSession.enqueuePrimaryEvent(assign);
	}

}
