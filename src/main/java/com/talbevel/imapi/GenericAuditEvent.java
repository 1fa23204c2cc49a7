/*
 * Records an event's parameter list as audit data. extractAuditData first lets the parent add its
 * own data, then adds managed-object parameters directly and puts every other non-null parameter
 * into one table stored under _name: friendly name to unique name for named objects, class name to
 * toString for anything else.
 */
package com.talbevel.imapi;

import com.talbevel.ims.IMSEvent;
import com.talbevel.ims.audit.HashtableAuditAdapter;
import com.talbevel.llsdk6.imsapi.abstractinterface.NamedObject;
import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;
import com.talbevel.llsdk6.imsapi.type.ObjectType;

import java.util.Hashtable;

/**
 * Audit event for auditing parameters passed in.
 */
public class GenericAuditEvent extends IMSEvent implements AuditEvent
{

    private static final long serialVersionUID = -6187383167101139674L;
    private Object[]  _params = null;
    
    public GenericAuditEvent(String name, String description, Object[] params)
    {
        super(name);
        setDescription(description);
        _params = params;        
    }
    
    public void extractAuditData(EnhancedAuditData auditData)
            throws Exception
    {
        super.extractAuditData(auditData);

        if ( _params != null )
        {
            Hashtable table = new Hashtable();
            // Null entries are skipped, so parameters after a null are still audited.
            for ( int ii=0; ii<_params.length; ii++)
            {
                if ( _params[ii] == null )
                    continue;
                // All entries share one Hashtable, so two parameters of the same class, or two
                // named objects with the same friendly name, leave only the later value in the
                // table.
                if ( _params[ii] instanceof ManagedObject )
                    auditData.addManagedObject((ManagedObject)_params[ii]);
                else if ( _params[ii] instanceof NamedObject )
                    table.put(((NamedObject)_params[ii]).getFriendlyName(), ((NamedObject)_params[ii]).getUniqueName());
                else
                    table.put(_params[ii].getClass().getName(), _params[ii].toString());
            }
            // With a null array nothing is added here; otherwise the table is added even when it
            // ended up empty, as when every parameter was null or a managed object.
            auditData.addObject(_name, ObjectType.CUSTOM, new HashtableAuditAdapter(null, table)); 
        }
        
    }
    

}
