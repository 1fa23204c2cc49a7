/*
 * Models creation of a password policy as an event whose execute can replace the policy's regular
 * expressions and then saves the policy. The expressions to apply are held as a generic event
 * attribute, which setCurrentRegularExpressions sets before execute runs. If that attribute reads
 * back null, execute leaves the policy's existing expressions untouched. The description is
 * localized from the policy's friendly name.
 */
package com.talbevel.ims.events;

import com.talbevel.imapi.PasswordPolicyEvent;
import com.talbevel.ims.IMSEvent;
import com.talbevel.ims.TheContainer;
import com.talbevel.ims.exception.EventExecuteStateException;
import com.talbevel.ims.task.TaskSession;
import com.talbevel.llsdk6.imsapi.managedobject.PasswordPolicy;
import com.talbevel.llsdk6.imsapi.metadata.PasswordPolicyRegEx;

import java.util.Vector;

public class CreatePasswordPolicyEvent extends IMSEvent implements PasswordPolicyEvent
{
    static final long serialVersionUID = -5442080207766900984L;

    protected PasswordPolicy _passwordPolicy = null;
    protected Vector _currentRegularExpressions = null;

    public CreatePasswordPolicyEvent(TaskSession ts, PasswordPolicy passwordPolicy) throws Exception
    {
        super(ts, "CreatePasswordPolicyEvent");
        _passwordPolicy = passwordPolicy;
        if (_passwordPolicy != null)
        {
            super.setLocalizedDescription(_name, new Object[]{passwordPolicy.getFriendlyName()});
        }
    }

    public CreatePasswordPolicyEvent(TaskSession ts, Object passwordPolicy) throws Exception
    {
        this(ts, (PasswordPolicy)passwordPolicy);
    }

    public PasswordPolicy getPasswordPolicy() throws Exception
    {
        return _passwordPolicy;
    }
    public void setCurrentRegularExpressions(Vector regularExpressions)
    {
        // Null is stored as an empty Vector. A later execute therefore clears every expression and
        // adds none, rather than skipping the replacement.
        setAttribute("currentRegularExpressions", ((regularExpressions == null) ?
                                                new Vector() :
                                                regularExpressions));
    }

    public Vector getCurrentRegularExpressions()
    {
        return (Vector)getGenericAttributeValue("currentRegularExpressions");
    }

    public int execute() throws EventExecuteStateException
    {
        int retVal = 1;
        try
        {
            TheContainer.logInfoMessage("Executing event: " + this.getEventName());
            PasswordPolicy passwordPolicy = getPasswordPolicy();

            // A null value means no replacement was requested. Any Vector, even an empty one,
            // triggers the clear-then-recreate sequence.
            Vector modifiedRegularExpressions = getCurrentRegularExpressions();
            if (modifiedRegularExpressions != null) {
                passwordPolicy.clearRegularExpressions();
                PasswordPolicyRegEx regex = null;
                // Each element must be a PasswordPolicyRegEx, or the cast throws. Expressions are
                // recreated in vector order from their name, pattern and no-match flag.
                for (int i=0; i<modifiedRegularExpressions.size(); i++)
                {
                    regex = (PasswordPolicyRegEx)modifiedRegularExpressions.elementAt(i);
                    passwordPolicy.createRegularExpression(regex.getFriendlyName(),
                                                                   regex.getRegularExpression(),
                                                                   regex.isNoMatch());
                }
            }
            // The save runs whether or not expressions were replaced. Any failure is wrapped in
            // EventExecuteStateException.
            passwordPolicy.modifyObject();
        }
        catch(Exception e)
        {
            throw new EventExecuteStateException(this, e);
        }
        return retVal;
    }
}
