/*
 * Renders templates whose <% %> blocks are JavaScript run by Rhino. The four-argument
 * processTemplate binds every objMap and varMap entry into one shared scope, copies plain text to
 * the writer, gathers each block's text and hands it to jsExecute, whose returned string takes the
 * block's place. Because the scope is shared, names set in one block stay visible in later ones.
 * When the template ends, varMap entries are overwritten with their final script values.
 */
package com.talbevel.ims.util;

import java.io.BufferedReader;
import java.io.PrintStream;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.EcmaError;
import org.mozilla.javascript.ImporterTopLevel;
import org.mozilla.javascript.NativeJavaObject;
import org.mozilla.javascript.Scriptable;

public class JavaScriptUtil
{
	private static final String BEGIN = "<%";
	private static final String BEGIN_SUBSTITUTE = "<%=";
	private static final String END = "%>";

	public static StringBuffer processTemplate(
		Reader template,
		String fileName,
		Map objMap,
		Map varMap)
		throws Exception
	{
		StringWriter sw = new StringWriter();
		processTemplate(sw, template, fileName, objMap, varMap);
		return sw.getBuffer();
	}

	public static void processTemplate(
		Writer writer,
		Reader template,
		String fileName,
		Map objMap,
		Map varMap)
		throws Exception
	{
		Logger log = Logger.getLogger("ims.JavaScriptUtil"); 

		BufferedReader templateFile = new BufferedReader(template);

		String inline = "";
		StringBuffer jsChunk = new StringBuffer("");
		boolean collectingScript = false;
		
		int begin = -1;
		int end = -1;
		int lineNumber = 1;
		
		// Rhino ties the Context to the current thread; the finally block's Context.exit pairs
		// with this enter even when a template error is thrown.
		Context cx = Context.enter();
		try
		{

		Object argsObj;
		
		//Create and initialize a top-level scope.
		Scriptable scope = new ImporterTopLevel(cx);
		// Iterate map of objects, pass this map as javascript variables into template
		Iterator it = objMap.entrySet().iterator();
		// Both maps must be non-null with String keys; varMap is bound second, so a key present in
		// both maps ends up with the varMap value.
		while (it.hasNext())
		{
			Map.Entry item = (Map.Entry) it.next();
			argsObj = Context.toObject(item.getValue(), scope);
			scope.put((String)item.getKey(), scope, argsObj);
		}

		// Iterate map of variables, pass this map as javascript variables into template
		it = varMap.entrySet().iterator();
		while (it.hasNext())
		{
			Map.Entry item = (Map.Entry) it.next();
			argsObj = Context.toObject(item.getValue(), scope);
			scope.put((String)item.getKey(), scope, argsObj);
		}

		do
		{
			inline = templateFile.readLine();
            int pos = 0;
			if(inline != null)
			{
				// Handles one delimiter pair per pass starting at pos; e.g. "a <%= x %> b" writes
				// "a ", runs "<%= x ", then the next pass writes " b" and a newline.
				do
				{
					begin = inline.indexOf(BEGIN, pos);

					if(begin >= 0)
					{
						end = inline.indexOf(END, begin);
					}
					else
					{
						end = inline.indexOf(END, pos);
					}
	
					if(begin > -1)
					{
						if(collectingScript)
						{
							// An open tag while a block is still unclosed is rejected; char is the
							// zero-based column of that <%.
							throw new JavaScriptTemplateException("Illegal start of expression <% at line: " + lineNumber + " char : " +begin);
						}
	
						collectingScript = true;
						writer.write(inline.substring(pos, begin));
	
					}
				
					if(end > -1)
					{
						if(!collectingScript) 
						{
							throw new JavaScriptTemplateException("Illegal end of expression %> at line: " + lineNumber + " char : " +end);
						}
					}
	
					if(collectingScript)
					{
						if(end > -1)
						{
                            // The chunk keeps its leading <% or <%= so jsExecute can tell an
                            // expression from a statement block; a continuation line starts at
                            // column 0 because pos is 0 on a new line.
                            if (begin > -1)
                            {
                                // if we have the opening tag on the same line, get it
                                jsChunk.append(inline.substring(begin, end) + "\n");
                            }
                            else
                            {
                                // this is the 2nd and (possibly) further lines of the scriptlet code
                                jsChunk.append(inline.substring(0, end) + "\n");
                            }
							writer.write(jsExecute(jsChunk.toString(), cx, scope, fileName, log));
							jsChunk = new StringBuffer("");
							collectingScript = false;
						} 
						else 
						{
                            // No close on this line, so the rest of the line joins the chunk and
                            // pos becomes -1, carrying the block over to the next line.
                            if (begin > -1)
                            {
                                jsChunk.append(inline.substring(begin) + "\n");
                            }
                            else
                            {
                                jsChunk.append(inline.substring(pos) + "\n");
                            }
						}
					} 
					else 
					{
                        // Plain text gets its newline back because readLine drops it; a line
                        // ending exactly at %> leaves the loop with pos equal to its length, so
                        // that line emits no newline.
                        writer.write(inline.substring(pos));
                        writer.write("\n");
					}

                    if (end > -1)
                    {
                        pos = end + END.length();
                    }
                    else
                    {
                        pos = -1;
                    }
                }
                while (pos >= 0 && pos < inline.length());
			}
			lineNumber++;
		} while (inline != null);

		templateFile.close();
		
		// Iterate map of variables, get updated values
		it = varMap.entrySet().iterator();
		String varName;
		Object var;
		
		while (it.hasNext())
		{
			Map.Entry item = (Map.Entry) it.next();
			varName = (String)item.getKey();
			// Only existing keys are written back, so the iterated key set stays the same; a name
			// no longer in the scope returns NOT_FOUND and keeps its old value.
			var = scope.get(varName, scope);
			if(var != Scriptable.NOT_FOUND)
			{
				// Wrapped Java objects are unwrapped to the original object; anything else, such
				// as a number a script assigned, is stored as its JavaScript string form.
				if(var instanceof NativeJavaObject)
				{
					Object value = Context.toType(var, Object.class);
					if(value != null)
					{
						varMap.put(varName, value);
						log.debug("set " + varName + ":" + "Native Java Object");
					} 
				}
				else
				{
					String value = Context.toString(var);
					if(value != null)
					{
						varMap.put(varName, value);
						log.debug("set " + varName + "=" + value);
					} 
				}
			}
		}		
		}
		finally
		{
			Context.exit();
		}
	}

	private static String jsExecute(
		String executableScript,
		Context cx,
		Scriptable scope,
		String fileName,
		Logger log)
		throws Exception
	{
		Object fObj;
		Object argsObj;
		
		// console and template are rebound on each call; the fresh Vector means a block's output
		// holds only what that block adds.
		PrintStream out = new PrintStream(System.out, true);
		fObj = Context.toObject(out, scope);
		scope.put("console", scope, fObj);

		// Buffer to receive consolidated results
		Vector results = new Vector();
		argsObj = Context.toObject(results, scope);
		scope.put("template", scope, argsObj);

		String retval = "";

		log.debug("Executing js: " + executableScript);
		try 
		{
			// <%= is tested first because it also begins with <%; an expression block outputs its
			// value, a statement block outputs the strings it added to template.
			if(executableScript.startsWith(JavaScriptUtil.BEGIN_SUBSTITUTE))
			{
				executableScript = executableScript.substring(BEGIN_SUBSTITUTE.length());
				Object result = cx.evaluateString(scope, executableScript, fileName, 1, null);
				retval = Context.toString(result);
			} 
			else 
			{
				executableScript = executableScript.substring(JavaScriptUtil.BEGIN.length());
				cx.evaluateString(scope, executableScript, fileName, 1, null);
				// Retrieve output
				StringBuffer outbuffer = new StringBuffer();
				for(int i =0;i<results.size(); i++)
				{
					// Each element is cast to String, so a non-String element raises
					// ClassCastException out of this method.
					outbuffer.append((String)results.get(i));
				}
				retval = outbuffer.toString();
			}
		}
		catch (EcmaError e) 
		{
			// An EcmaError becomes output text, its message followed by the script, instead of
			// stopping the template; other exceptions propagate.
			retval = e.getMessage() + ": " + executableScript;
			log.error(retval, e);
		} 
		log.debug("js Execution result = " + retval);
	
		return retval;
	}
}
