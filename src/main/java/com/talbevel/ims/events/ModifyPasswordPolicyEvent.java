package com.talbevel.ims.events;

import com.talbevel.imapi.PasswordPolicyEvent;
import com.talbevel.ims.IMSEvent;
import com.talbevel.ims.TheContainer;
import com.talbevel.ims.exception.EventExecuteStateException;
import com.talbevel.ims.task.TaskSession;
import com.talbevel.llsdk6.imsapi.managedobject.PasswordPolicy;
import com.talbevel.llsdk6.imsapi.metadata.PasswordPolicyRegEx;

import java.util.Calendar;
import java.util.Vector;

/**
 * ModifyPasswordPolicyEvent
 */
public class ModifyPasswordPolicyEvent extends IMSEvent implements PasswordPolicyEvent {
  //serialVersionUID for serialization
  static final long serialVersionUID = 2786123965229749144L;

  //initialize to null...set in constructor and setter
  protected PasswordPolicy _passwordPolicy = null;
  /**
   * Null means the policy's regular expressions stay untouched; only setCurrentRegularExpressions
   * sets this.
   */
  protected Vector _currentRegularExpressions = null;

  /**
   * Creates a new event with the given info
   *
   * @param _ts        The taskSession wrapper for this event
   * @param _passwordPolicy        The Password policy being modified
   *
   */
  public ModifyPasswordPolicyEvent(TaskSession _ts, PasswordPolicy _passwordPolicy ) throws Exception {
    // remember to call base class first
    super(_ts, "ModifyPasswordPolicyEvent");

    this._passwordPolicy = _passwordPolicy;
    if (this._passwordPolicy != null) {
      super.setLocalizedDescription(_name, new Object[] {_passwordPolicy.getFriendlyName()});
    }
  }
  
  /**
 * Create a new ModifyPasswordPolicyEvent
 * 
 * @param ts
 * @param passwordPolicy  -- The PasswordPolicy being modifed as the Subject
 */
public ModifyPasswordPolicyEvent(TaskSession ts, Object passwordPolicy) throws Exception{
	// Untyped overload; a non-PasswordPolicy argument fails with ClassCastException.
	this(ts, (PasswordPolicy)passwordPolicy);
  }

    /**
     * get the password policy that we are dealing with
     *
     * @return password policy associated with this admin event
     */
    public PasswordPolicy getPasswordPolicy() throws Exception {
      return _passwordPolicy;
    }

    /**
      * set the current regular expressions
      *
      * @param regularExpressions the new regular expressions
      */
     public void setCurrentRegularExpressions (Vector regularExpressions) {
       _currentRegularExpressions = regularExpressions;
       // The event attribute stores the time of the call in milliseconds as a Long, not the vector
       // itself.
       setAttribute("currentRegularExpressions", new Long(Calendar.getInstance().getTimeInMillis()));
     }

     /**
      * get the current regular expressions defined in the password policy
      *
      * @return current regular expressions in the event
      */
     public Vector getCurrentRegularExpressions() {
       return _currentRegularExpressions;
     }

    /**
     * Run this event
     *
     * @return status of the event that was just run
     */
    public int execute() throws com.talbevel.ims.exception.EventExecuteStateException
    {
        int retVal = 1;
        try
        {
            TheContainer.logInfoMessage("Executing event: " + this.getEventName());

        // get the password policy
        PasswordPolicy passwordPolicy = getPasswordPolicy();

        // Handle the regular expressions
        Vector modifiedRegularExpressions = getCurrentRegularExpressions();
        // A non-null vector, even an empty one, replaces every existing expression: all are
        // cleared, then recreated.
        if (modifiedRegularExpressions != null)
        {
          passwordPolicy.clearRegularExpressions();

          // for each regular expression
          for (int i=0; i<modifiedRegularExpressions.size(); i++)
          {
            // Each element must be a PasswordPolicyRegEx; its name, expression and no-match flag
            // are copied into a new expression on the policy.
            PasswordPolicyRegEx regex = (PasswordPolicyRegEx) modifiedRegularExpressions.elementAt(i);
            passwordPolicy.createRegularExpression(regex.getFriendlyName(), regex.getRegularExpression(), regex.isNoMatch());
          }
        }

        // Do the actual modification
        passwordPolicy.modifyObject();

            // return
            return retVal;
        }
        catch (Exception e) {
            // Any failure before or during modifyObject is wrapped.
            throw new EventExecuteStateException(this, e);
        }
    }
}
