/*
 * Unchecked exception that records which parameter got which rejected value; toString renders both
 * through I18N.lookup under the ImsAudit.InvalidValueException key instead of a stored message.
 */
package com.talbevel.ims.util;

public class InvalidValueException
   extends RuntimeException
{
   private String _paramName, _paramValue;
   
   public InvalidValueException(String paramName, String paramValue)
   {
      _paramName = paramName;
      _paramValue = paramValue;
   }
   
   public String getParameterName()
   {
      return _paramName;
   }
   
   public String getInvalidParameterValue()
   {
      return _paramValue;
   }

   public String toString()
   {
      return I18N.lookup("ImsAudit.InvalidValueException",
   			_paramName, _paramValue);
   }
}
