/*
 * Builds the address of an external tab page from this handler's configuration and task session.
 * The base URL comes from the ExternalUrl setting, and AdminDN and TaskName query parameters are
 * added when the AppendAdminDN or AppendTaskName settings equal "1". Every configuration key that
 * starts with Parameter and ends in .Name is paired with its sibling .AttrName key. That pair maps
 * a subject attribute to a query parameter name. The method loads those attributes, and the parts
 * of any logical attributes, onto the subject, then appends each value to the URL. A base URL
 * lookup that throws AttributeNotPresentException records error 4086 on the session and rethrows
 * it as an IMSException.
 */
package com.talbevel.ims.tabhandlers;

import com.talbevel.ims.LogicalAttributeDef;
import com.talbevel.ims.TheContainer;
import com.talbevel.ims.businessprocess.InternalServiceAccessor;
import com.talbevel.ims.businessprocess.LogicalAttributeServiceImpl;
import com.talbevel.ims.exception.IMSException;
import com.talbevel.ims.exception.SubjectNotSetException;
import com.talbevel.ims.task.TaskErrorObject;
import com.talbevel.llsdk6.imsapi.collections.AttributeRightsCollection;
import com.talbevel.llsdk6.imsapi.exception.AttributeNotPresentException;
import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;
import com.talbevel.llsdk6.imsapi.metadata.AttributeRight;
import com.talbevel.llsdk6.imsapi.type.PermissionType;

import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
* <p>Description: This is the class to handle External tab drawing within a workflow task step</p>
*/

public class ExternalTabHandlerBase extends TabHandlerBase {

    private static final long serialVersionUID = -6865715499259475811L;

    /**
     * Parts of the parameter mapping keys: for example, Parameter.1.Name holds the query name and
     * Parameter.1.AttrName holds the subject attribute.
     */
    public static final String
    PARAMETER = "Parameter",
                NAME = "Name",
                       ATTR_NAME = "AttrName";

    /**
     * Query parameter names used for the administrator DN and the task name.
     */
    protected static final String
    CURRENT_ORG = "ORG",
                  ADMIN_DN = "AdminDN",
                             TASK_NAME = "TaskName";

    /**
     * Configuration keys for the base URL and the two flags that add the administrator DN and the
     * task name.
     */
    public static final String
    EXTERNALURL = "ExternalUrl",
                  APPEND_ADMIN_DN = "AppendAdminDN",
                                    APPEND_TASK_NAME = "AppendTaskName";

    /**
     *<pre>
     * goal:
     * 	build the external URL from the configured base URL,
     *	optionally appending the administrator DN, the task name
     *	and the mapped subject attributes as query parameters.
     *
     * notes:
     *	returns the final URL
     * </pre>
     */

    public String generateExternalURL ( ) throws Exception
    {
        // Constructing the external URL
        String
        url = "";

        // Stays null until the base URL is read; the second block appends to it, so it relies on
        // the first block having set it or thrown.
        StringBuffer urlStb = null;

        try
        {

            // get the parameters from the DB
            boolean
            appendAdminDN = _configProperties.getString ( APPEND_ADMIN_DN ) != null &&
                            _configProperties.getString ( APPEND_ADMIN_DN ).equalsIgnoreCase ( "1" ),
            appendTaskName = _configProperties.getString ( APPEND_TASK_NAME ) != null &&
                             _configProperties.getString ( APPEND_TASK_NAME ).equalsIgnoreCase ( "1" );

            // Kept as the plain base URL, so the later "?" checks look at both the base string and
            // the growing buffer.
            url = _configProperties.getString ( EXTERNALURL );
            urlStb = new StringBuffer ( url );

            if ( appendAdminDN )
            {
                if ( url.indexOf ( "?" ) <= 0 && urlStb.indexOf ( "?" ) <= 0 )
                    urlStb.append ( "?" ).append ( ExternalTabHandlerBase.ADMIN_DN ).append ( "=" ).append ( URLEncoder.encode ( _taskSession.getTSContext ( ).getAdministrator ( ).getUniqueName ( ) ) );
                else
                    urlStb.append ( "&" ).append ( ExternalTabHandlerBase.ADMIN_DN ).append ( "=" ).append ( URLEncoder.encode ( _taskSession.getTSContext ( ).getAdministrator ( ).getUniqueName ( ) ) );
            }

            if ( appendTaskName )
            {
                // When the administrator DN was just appended with "?", the buffer now contains
                // it, so the task name gets "&".
                if ( url.indexOf ( "?" ) <= 0 && urlStb.indexOf ( "?" ) <= 0 )
                    urlStb.append ( "?" ).append ( ExternalTabHandlerBase.TASK_NAME ).append ( "=" ).append ( URLEncoder.encode ( _taskSession.getTask ( ).getFriendlyName ( ) ) );
                else
                    urlStb.append ( "&" ).append ( ExternalTabHandlerBase.TASK_NAME ).append ( "=" ).append ( URLEncoder.encode ( _taskSession.getTask ( ).getFriendlyName ( ) ) );
            }

        } catch ( AttributeNotPresentException ex )
        {
            TheContainer.logErrorMessage ( "The external task does not contain a URL" );
            // The task's friendly name is the message parameter for error 4086, both in the error
            // object and in the thrown exception.
            Object[] param = { _taskSession.getTSContext ( ).getTask ( ).getFriendlyName ( ) };
            TaskErrorObject
            taskError = new TaskErrorObject ( "4086", param, "", ProcessStep.DATAVALIDATE, ErrorLevel.ERROR, _tagName );
            _taskSession.addErrorObject ( taskError );

            IMSException imsEx = new IMSException ( "4086", param );
            throw imsEx;
        }

        try
        {
            // Set once any mapped attribute turns out to be logical, so the logical-to-physical
            // conversion runs only when needed.
            boolean foundLogicalAttrs = false;
            // look, if there is a subject, get the attributes and add them to the URL
            ManagedObject
            obj = _taskSession.getSubject ( );
            // The service is fetched before the subject check, so it is needed even when there is
            // no subject.
            LogicalAttributeServiceImpl laSvc = ( LogicalAttributeServiceImpl ) InternalServiceAccessor.getLogicalAttributeService ( );

            // With no subject, the attribute mapping is skipped and the URL keeps only the base
            // and the optional administrator and task parameters.
            if ( obj != null )
            {
                Enumeration keys = _configProperties.keys ( );

                Vector
                attrs = new Vector ( ),
                newAttrs = new Vector ( );
                Hashtable
                mapping = new Hashtable ( );

                while ( keys.hasMoreElements ( ) )
                {
                    String key = ( String ) keys.nextElement ( );

                    if ( key.startsWith ( PARAMETER ) )
                    {
                        // Splits at the last dot: Parameter.1.Name gives the prefix Parameter.1
                        // and the suffix Name, so the attribute key becomes Parameter.1.AttrName.
                        int lastSep = key.lastIndexOf ( "." );
                        String prefix = key.substring ( 0, lastSep );
                        String param = key.substring ( lastSep + 1 );

                        if ( NAME.equals ( param ) )
                        {
                            String attrKey = prefix + "." + ATTR_NAME;

                            // get the attribute details
                            String
                            attributeName = _configProperties.getString ( attrKey ),
                                            paramName = _configProperties.getString ( key );

                            // A mapping is used only when both its parameter name and its
                            // attribute name are set; a half-configured pair is skipped.
                            if ( attributeName != null && paramName != null )
                            {
                                attrs.add ( attributeName );
                                // Keyed by attribute name, so two parameters naming the same
                                // attribute leave only the name enumerated last.
                                mapping.put ( attributeName, paramName );

                                // Only attributes the subject does not already hold are collected
                                // for loading.
                                if ( ! obj.containsAttribute ( attributeName ) )
                                    newAttrs.add ( attributeName );

                                // expand if logical
                                LogicalAttributeDef
                                laDef = laSvc.getLogicalAttributeDefByLogicalAttributeName ( _taskSession.getIMSEnvironment ( ), attributeName, obj.getObjectType ( ) );

                                // A non-null definition marks the attribute as logical. Its
                                // physical and logical parts are added to attrs, without
                                // duplicates, so their values are on the subject before
                                // conversion.
                                if ( laDef != null )
                                {
                                    foundLogicalAttrs = true;

                                    // add physical attributes that are part of this logical
                                    Hashtable physicalAttrs = laDef.getPhysicalAttributes ( );
                                    Enumeration physicalAttrKeys = physicalAttrs.keys ( );

                                    while ( physicalAttrKeys.hasMoreElements ( ) )
                                    {
                                        String physicalAttr = ( String ) physicalAttrs.get ( physicalAttrKeys.nextElement ( ) );

                                        if ( ! attrs.contains ( physicalAttr ) )
                                        {
                                            attrs.add ( physicalAttr );

                                            if ( ! obj.containsAttribute ( physicalAttr ) )
                                                newAttrs.add ( physicalAttr );
                                        }
                                    }

                                    // add logical attributes that are part of this logical
                                    Hashtable logicalAttrs = laDef.getLogicalAttributes ( );
                                    Enumeration logicalAttrsKeys = logicalAttrs.keys ( );

                                    while ( logicalAttrsKeys.hasMoreElements ( ) )
                                    {
                                        String logicalAttr = ( String ) logicalAttrs.get ( logicalAttrsKeys.nextElement ( ) );

                                        if ( ! attrs.contains ( logicalAttr ) )
                                        {
                                            attrs.add ( logicalAttr );

                                            if ( ! obj.containsAttribute ( logicalAttr ) )
                                                newAttrs.add ( logicalAttr );
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                // If we have mapping parameters
                if ( ! mapping.isEmpty ( ) )
                {
                    // add attributes to the subject
                    AttributeRightsCollection arc = new AttributeRightsCollection ( );

                    // Each missing attribute is requested with read-write rights.
                    for ( int i = 0;i < newAttrs.size ( );i++ )
                        arc.addEntry ( new AttributeRight ( ( String ) newAttrs.elementAt ( i ), PermissionType.READWRITE ) );

                    // Loads the requested attributes onto the subject before their values are read
                    // below.
                    obj.addAttributes ( arc );

                    // now we must expand logical attributes to physicals if any
                    if ( foundLogicalAttrs )
                        laSvc.convertPhysicalToLogical ( obj, _taskSession );

                    // now build the URL encoded string
                    Enumeration mappedAttributeKeys = mapping.keys ( );

                    // Hashtable enumeration order is unspecified, so the order of mapped
                    // parameters in the URL is not fixed.
                    while ( mappedAttributeKeys.hasMoreElements ( ) )
                    {
                        // Unlike the earlier checks, this tests for any "?", including one at
                        // position 0.
                        if ( url.indexOf ( "?" ) == - 1 && urlStb.indexOf ( "?" ) == - 1 )
                            urlStb.append ( "?" );

                        String attributeKey = ( String ) mappedAttributeKeys.nextElement ( );

                        // Multi-valued attributes are joined with "|". For example, values a, b, c
                        // become a|b|c, which is URL-encoded to a%7Cb%7Cc and added after "&".
                        if ( obj.doesAttributeHaveMultipleValues ( attributeKey ) )
                        {
                            Vector
                            attributeValues = obj.getAttributeMultiValue ( attributeKey );
                            String
                            newResult = "";

                            for ( int i = 0;i < attributeValues.size ( );i++ )
                            {
                                String
                                value = ( String ) attributeValues.elementAt ( i );
                                newResult += value;

                                // separate values with "|"
                                if ( i < attributeValues.size ( ) - 1 )
                                    newResult += "|";
                            }

                            urlStb.append ( "&" ).append ( URLEncoder.encode ( ( String ) mapping.get ( attributeKey ) ) ).append ( "=" ).append ( URLEncoder.encode ( newResult ) );
                        }
                        else
                        {
                            // A single value follows directly after a trailing "?", and after "&"
                            // otherwise.
                            if ( urlStb.toString ( ).endsWith ( "?" ) )
                                urlStb.append ( URLEncoder.encode ( ( String ) mapping.get ( attributeKey ) ) ).append ( "=" ).append ( URLEncoder.encode ( obj.getAttribute ( attributeKey ) ) );
                            else
                                urlStb.append ( "&" ).append ( URLEncoder.encode ( ( String ) mapping.get ( attributeKey ) ) ).append ( "=" ).append ( URLEncoder.encode ( obj.getAttribute ( attributeKey ) ) );
                        }
                    }
                }
            }
        } catch ( SubjectNotSetException e )
        {
        }

        // Also reached when getSubject throws SubjectNotSetException, which is caught and ignored,
        // so the URL is returned without mapped attributes.
        url = urlStb.toString ( );
        TheContainer.logDebugMessage ( "Returning final URL for task ..." + url, "tasktrack.tmt" );

        return url;
    }
}
