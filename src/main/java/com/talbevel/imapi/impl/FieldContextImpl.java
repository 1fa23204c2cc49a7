/*
 * Extends ScreenContextImpl with one ScreenField. Value reads and writes first call
 * ensureAttributeAccess, then use the field's associated attribute on the profile object. hide,
 * show, disable and enable set boolean flags in the field's "Config" linked-data dict. newInstance
 * decides whether the Fields argument reaches the superclass.
 */
package com.talbevel.imapi.impl;

import com.talbevel.imapi.FieldContext;
import com.talbevel.ims.task.TaskSession;
import com.talbevel.ims.util.Fields;
import com.talbevel.llsdk6.imsapi.collections.PropertyDict;
import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;
import com.talbevel.llsdk6.imsapi.metadata.Screen;
import com.talbevel.llsdk6.imsapi.metadata.ScreenField;
import com.talbevel.sdk.apiutil.SmApiException;

import java.util.Map;
import java.util.Vector;
import java.util.WeakHashMap;

public class FieldContextImpl extends ScreenContextImpl implements FieldContext
{	
	private static final long serialVersionUID = -5309145600951847282L;

	private ScreenField field;
	/**
	 * Stays null when the field is null; hide, show, disable and enable then throw
	 * NullPointerException.
	 */
	private PropertyDict config;


	public static Map<String, Map> tssSegmentSearchResults = new WeakHashMap<String, Map>();

	public FieldContextImpl( TaskSession taskSession,
							 ManagedObject profileObject,
							 Screen         screen,
							 ScreenField field ) throws Exception
	{
		super( taskSession, profileObject, screen );
		this.field = field;

		if ( field != null )
		{
			this.config = field.getLinkedDataDict( "Config" );
		}
	}

	private FieldContextImpl( TaskSession taskSession,
							  ManagedObject profileObject,
							  Screen screen,
							  ScreenField field,
							  Fields fields ) throws Exception
	{
		super( taskSession, profileObject, screen, fields );
		this.field = field;

		if ( field != null )
		{
			this.config = field.getLinkedDataDict( "Config" );
		}
	}

	public static FieldContextImpl newInstance(TaskSession taskSession,
			ManagedObject profileObject,
			Screen screen,
			ScreenField field,
			Fields fields) throws Exception {

		// Fields are passed on only when they are non-null and the task's primary object type is
		// the same reference (==) as the profile object's type; otherwise they are dropped.
		// taskSession and profileObject must be non-null.
		if (fields != null && taskSession.getTSContext().getTask().getPrimaryObjectType() == profileObject.getObjectType()) {
			return new FieldContextImpl(taskSession, profileObject, screen, field, fields);
		} else {
			return new FieldContextImpl(taskSession, profileObject, screen, field);
		}
	}

	public ScreenField getScreenField( )
	{
		return field;
	}


	public PropertyDict getConfig( )
	{
		return config;
	}


	public String getValue( ) throws SmApiException
	{
		String attributeName = field.getAssociatedAttributeName( );

		// The access check comes before the profile object is touched. It is passed false for
		// reads here and true for the writes below.
		ensureAttributeAccess( false, attributeName, field.getName() );

		return getProfileObject().getAttribute( attributeName );
	}

	public Vector getMultiValue( ) throws Exception
	{
		String attributeName = field.getAssociatedAttributeName( );

		ensureAttributeAccess( false, attributeName, field.getName() );

		return getProfileObject().getAttributeMultiValue( attributeName );
	}

	public void setValue( String newValue ) throws Exception
	{
		String sName = field.getName();
		String attributeName = field.getAssociatedAttributeName();

		ensureAttributeAccess( true, attributeName, sName );

		getProfileObject().setAttribute( attributeName, newValue );
	}

	public void setMultiValue( Vector newValues ) throws Exception
	{
		String sName = field.getName();
		String attributeName = field.getAssociatedAttributeName();

		ensureAttributeAccess( true, attributeName, sName );

		getProfileObject().setAttributeMultiValue( attributeName, newValues );
	}


	public void hide()
	{
		// show sets "Hide" to false rather than removing the key, and enable does the same with
		// "Disable".
		config.setBool( "Hide", true );
	}


	public void show()
	{
		config.setBool( "Hide", false );
	}


	public void disable()
	{
		config.setBool( "Disable", true );
	}


	public void enable()
	{
		config.setBool( "Disable", false );
	}

}
