package com.talbevel.rtl.util;

import java.util.StringTokenizer;

import javax.naming.Context;
import javax.naming.NamingException;

public class
JNDIUtil
{
/**
 * Creates the parent subcontexts of <code>name</code>.
 *
 * Usage: String nameWithSlash = "foo/baz/foobar";
 *        buildPath(context, nameWithSlash);
 *
 * After calling this method, the Contexts foo and foo/baz exist under
 * <code>ctx</code>. The last element of the name (foobar) is not created.
 * If a subcontext cannot be created, the method stops and returns silently.
 *
 * @param ctx the Context in which to execute the operation.
 * @param name the name of the path to build, separated by '/', '\' or '.'.
 *
 * @exception javax.naming.NamingException if an intermediate Context cannot be closed
 */
public static void
buildPath( Context ctx, String name )
throws NamingException
{
    Context orig = ctx;
    Context subcontext = null;

    // Split the name on '/', '\' and '.'.
    StringTokenizer toker = new StringTokenizer( name, "/\\." );
	/**
    * Build out a path that contains each delimited section of a name except the last
    * e.g. foo/baz/foobar creates directory foo with a subdirectory of baz
    */
    while( toker.hasMoreElements() ) {

		String path = toker.nextToken();

		// The last token is never created, so a name without delimiters creates nothing.
		// StringTokenizer skips empty tokens, so "foo//bar" behaves like "foo/bar".
		if( !toker.hasMoreElements() ) {
			if( ctx != orig ) {
				ctx.close();
			}
	    	break; //path is at the end
		}
		subcontext = getSubcontext( ctx, path );
		if( subcontext == null ) {
	  		// The subcontext does not exist under the current context yet
            try {
                subcontext = ctx.createSubcontext( path );
            } catch( Exception ex ) {
              // something went wrong in creating the subcontext, close the current context
              if( ctx != orig ) {
                    ctx.close();
              }
              //keep the current path and return
              return;
            }
		}
		// Only contexts opened by this method are closed; the caller's context stays open and
		// remains the caller's to close.
		if( ctx != orig ) {
	  		ctx.close();
		}
		ctx = subcontext;
    }
}

/**
 * Returns the named child Context of this Context, or null if it cannot be
 * looked up or is not a Context.
 * <p>
 * @param ctx a javax.naming.Context representing the JNDI context in which to
 *            execute the command
 * @param name the name of the child to return
 */
public static Context
getSubcontext( Context ctx, String name )
{
	Context result = null;
	try
	{
	    // A lookup failure or a binding that is not a Context (ClassCastException) both yield
	    // null, so the caller then tries createSubcontext.
	    result = (Context) ctx.lookup( name );
	}
	catch( Exception ex )
	{
      result = null;
	}
    return result;
}

}
