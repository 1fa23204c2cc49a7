/*
 * Gives each newly created user a random identifier as its RDN. shouldExecute limits it to create
 * and self-create tasks whose subject is a user. handleTask relies on that check when it casts the
 * subject to User.
 */
package com.talbevel.ims.adapters;

import com.talbevel.imapi.BLTHAdapter;
import com.talbevel.imapi.BLTHContext;
import com.talbevel.ims.AttributeNames;
import com.talbevel.ims.TheContainer;
import com.talbevel.llsdk6.imsapi.managedobject.User;
import com.talbevel.llsdk6.imsapi.type.ActionType;
import com.talbevel.llsdk6.imsapi.type.ObjectType;

import java.util.Hashtable;
import java.util.UUID;

public class BLTHGenerateUserGUID extends BLTHAdapter implements AttributeNames
{	
	
    public BLTHGenerateUserGUID() 
	{ 
    }
    
    /**
     * No properties are read.
     */
    public void init(Hashtable imeProperties)
            throws Exception
    {

    }
	
	public boolean shouldExecute(BLTHContext context) throws Exception
    {

        return (((context.getTSContext()).getTask().getActionType() == ActionType.CREATE || (context.getTSContext()).getTask().getActionType() == ActionType.SELFCREATE) && (context.getTSContext()).getSubject().getObjectType() == ObjectType.USER);
    }

    public int handleTask(BLTHContext ctx) throws Exception
    {
        TheContainer.logDebugMessage("BLTHGenerateUserGUID - in handleTask");
        User corpUser = (User) (ctx.getTSContext()).getSubject();

        // random UUID without dashes becomes the user's RDN
        String GUID = UUID.randomUUID().toString().replace("-","");
        // A UUID string has 36 characters including four dashes, so the stored value is 32
        // hexadecimal characters.
        corpUser.setAttribute("%USER_RDN%",GUID);

        return 0;
    }

}
