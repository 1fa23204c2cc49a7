/*
 * Declares a single lookup returning a string value for a named piece of required information.
 */
package com.talbevel.ims;

public interface SelfContainedScreen {
   public String getValue(String requiredInfo);
}
