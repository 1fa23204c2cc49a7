/*
 * Immutable pairing of a display name with a search-permitted flag. Both shared constants, NONE
 * and INSCOPE, permit search, and toString prefixes the name with "SecurityObject::".
 */
package com.talbevel.ims.tabhandlers;

public class SecurityObject
{
          private String _name;

  private boolean _searchPermitted;

  public static final SecurityObject NONE = new SecurityObject("NONE", true);
  public static final SecurityObject INSCOPE = new SecurityObject("INSCOPE", true);

  public SecurityObject(String name, boolean searchPermitted)
  {
    super();
    _name = name;
    _searchPermitted = searchPermitted;
  }

  public boolean isSearchPermitted()
  {
    return _searchPermitted;
  }

  public String toString()
  {
    return "SecurityObject::" + _name;
  }
}
