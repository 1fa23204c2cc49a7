/*
 * Collects task messages of several levels (success, info, warning, error, fatal) in one
 * insertion-ordered set that holds no duplicates. Callers add messages, query them by level or
 * tab, and clear them by level, tab or tab plus marker. The convenience adders build each
 * TaskErrorObject with an empty component and ProcessStep.UNKNOWN. Every query copies its matches
 * into a new Vector, so editing a result does not change the collection. All state lives in the
 * protected _messageCollection, which subclasses can also reach.
 */
package com.talbevel.ims.task;

import com.talbevel.ims.tabhandlers.ErrorLevel;
import com.talbevel.ims.tabhandlers.ProcessStep;

import java.io.Serializable;
import java.util.Iterator;
import java.util.Vector;

import org.apache.commons.collections.set.ListOrderedSet;

/**
 * This class is responsible for managing the 
 * set of TaskErrorObject objects
 *
 */
public class TaskErrorCollection
implements Serializable

{
	private static final long serialVersionUID = 8921560907935046678L;
	
	/**
	 * ListOrderedSet keeps insertion order and ignores an element equal to one already present;
	 * TaskErrorObject.equals compares message, component, level, process step, tab, marker and
	 * details, so calling addError("x") twice leaves a single entry.
	 */
	protected ListOrderedSet _messageCollection;
    
    /**
     * Creating message collection list
     */
    public TaskErrorCollection()
    {
        _messageCollection = new ListOrderedSet();
    }
        
    /**
     * method to add the error object to the Task error collection
     * 
     * @param errorObject
     */
    public void addErrorObject(TaskErrorObject errorObject)
    {
        // An equal object already in the set is not added again, and the existing entry keeps its
        // original position.
        _messageCollection.add(errorObject);
    }
    
    /**
     * method to add the vector of error objects to the Task error collection
     * 
     * @param errorObjects
     */
    public void addErrorObject(Vector errorObjects)
    {
        // Elements are appended in the Vector's order, skipping those already present; each must
        // be a TaskErrorObject because every query below casts the entries it reads.
        _messageCollection.addAll(errorObjects);
    }
    
    /**
     * clears the warning messages from the collection
     *   
     */
    public void clearWarnings()
    {
        // removeAll matches by equals, so each WARNING-level entry collected by getWarnings is
        // dropped wherever it sits, while entries of other levels keep their order.
        _messageCollection.removeAll(getWarnings());
    }
    
    /**
     * Clear all the error objects in the Collection
     * 
     */
    public void clearErrorObjects()
    {
        _messageCollection.clear();
        return;
    }
    
    /**
     * Clear all the error objects in the collection for a specified tab
     * 
     * @param tagName the tab name from which to clear messages
     */
    public void clearErrorObjectsByTag(String tagName)
    {
        // a null tag clears the messages that haven't been assigned a tag name
        
        Iterator i = _messageCollection.iterator();
        while (i.hasNext())
        {
            TaskErrorObject taskError = (TaskErrorObject)i.next();
            // A null tag treats both null and empty tab names as untagged, while a non-null tag
            // needs an exact, case-sensitive match; the one-argument adders store a null tab, so
            // their messages are cleared by clearErrorObjectsByTag(null).
            if (tagName == null)
            {
                if  (taskError.getTabName() == null || taskError.getTabName().equals("") )
                {
                    // if the task error objects tag is null or empty string then remove it
                    i.remove();
                }
            }
            else
            {
                // code for non null tag:
                if  ((taskError.getTabName() != null) && (taskError.getTabName().equals(tagName)) )
                {
                    // Removing through the iterator rather than through the set keeps the running
                    // iteration valid.
                    i.remove();
                }
            }
        } 
        
        return;
    }

    /**
     * Clear all the error objects in the collection for a specified tab and marker
     * 
     * @param tagName the tab name from which to clear messages
     * @param marker the marker of the messages to clear
     */
    public void clearErrorObjectsByTagAndMarker(String tagName, String marker)
    {
        Iterator i = _messageCollection.iterator();
        while (i.hasNext())
        {
            TaskErrorObject taskError = (TaskErrorObject)i.next();
            // The tab test follows the same rule as clearErrorObjectsByTag: a null tag matches
            // null or empty tab names, and any other tag must equal the tab name exactly.
            if (((tagName == null)
                  &&
                  (taskError.getTabName() == null || taskError.getTabName().equals(""))
                )
                ||
                ((tagName != null)
                  &&
                  (taskError.getTabName() != null && taskError.getTabName().equals(tagName))
                )
               )
            
            
            {
                // if the task error objects tag is null or empty string then remove it
                // if the task error objects tag is the specified tag then remove it
                if (((marker == null)
                      &&
                      (taskError.getMarker() == null || taskError.getMarker().equals(""))
                     )
                     ||
                     ((marker != null && taskError.getMarker() != null)
                     &&
                     (taskError.getMarker().equals(marker))
                     )
                   )   
                {
                    // An entry goes only if both tab and marker match; a null marker matches null
                    // or empty markers, so with tag "profile" and marker null an entry tabbed
                    // "profile" with marker "m1" stays. None of the adders in this class set a
                    // marker.
                    i.remove(); 
                }        
            }
        } 
    }
    
    /**
     * outputs a vector of error objects
     * @return Vector
     */
    public Vector getMessages()
    {
        // A fresh copy in insertion order; adding to or removing from it leaves the collection
        // untouched.
        return new Vector(_messageCollection);
    }
    
    /**
     *
     * @return Vector
     */
    public Vector getWarnings()
    {
        Vector results = new Vector();

        Iterator iterator = _messageCollection.iterator();
        while (iterator.hasNext())
        {
            TaskErrorObject taskErrorObject = (TaskErrorObject)
                iterator.next();
            // Only WARNING entries qualify; INFO and SUCCESS messages are never returned here.
            if (taskErrorObject.getErrorLevel() ==
                ErrorLevel.WARNING)
            {
                results.add(taskErrorObject);
            }
        }

        return results;
    }
    
    /**
     * outputs the error and fatal objects
     * @return Vector
     */
    public Vector getErrors()
    {
        Vector results = new Vector();

        Iterator iterator = _messageCollection.iterator();
        while (iterator.hasNext())
        {
            TaskErrorObject taskErrorObject = (TaskErrorObject)
                iterator.next();
            // FATAL is grouped with ERROR, so one fatal entry alone makes this result non-empty.
            if ((taskErrorObject.getErrorLevel() == ErrorLevel.ERROR) ||
                (taskErrorObject.getErrorLevel() == ErrorLevel.FATAL))
            {
                results.add(taskErrorObject);
            }
        }

        return results;
    }

    public Vector getTabErrors()
    {
        Vector results = new Vector();

        Iterator iterator = _messageCollection.iterator();
        while (iterator.hasNext())
        {
            TaskErrorObject taskErrorObject = (TaskErrorObject)
                iterator.next();
            // Entries with a null or empty tab name are skipped, so errors from the untagged
            // adders never appear here.
            if (taskErrorObject.getTabName() != null &&
                taskErrorObject.getTabName().length() > 0)
            {
                if ((taskErrorObject.getErrorLevel() == ErrorLevel.ERROR) ||
                    (taskErrorObject.getErrorLevel() == ErrorLevel.FATAL))
                {
                    results.add(taskErrorObject);
                }
            }
        }

        return results;
    }
    
    /**
     *
     * @return Vector
     */
    public Vector getExceptions() {
        // Returns the same ERROR and FATAL entries as getErrors.
        return getErrors();
    }
    
    /**
     * outputs the success objects
     * @return Vector
     */
    public Vector getSuccessMessages() {
    Vector results = new Vector();
        
        Iterator i = _messageCollection.iterator();
        while (i.hasNext())
        {
            TaskErrorObject taskError = (TaskErrorObject)i.next();
            
            if (taskError.getErrorLevel() == ErrorLevel.SUCCESS)
            {
                results.add(taskError);
            }   
        } 
    return results;
    }
      
    public Vector getMessages(ErrorLevel errorLevel)
    {
        Vector result = new Vector();
        
        Iterator iterator = _messageCollection.iterator();
        while (iterator.hasNext())
        {
            TaskErrorObject taskErrorObject = (TaskErrorObject)
                iterator.next();
            // Unlike the other queries, this matches exactly one level, whichever the caller
            // passes.
            if (taskErrorObject.getErrorLevel() == errorLevel)
            {
                result.add(taskErrorObject);
            }
        }
        
        return result;    
    }
    
    /**
     * returns error objects for specific tab name.
     * @param tagName
     * @return Vector
     */
    public Vector getErrorsForTab(String tagName)
    {
        Vector results = new Vector();

        Iterator iterator = _messageCollection.iterator();
        while (iterator.hasNext())
        {
            TaskErrorObject taskErrorObject = (TaskErrorObject)
                iterator.next();
            // Unlike the clear methods, a null tag here matches only a null tab name, not an empty
            // one; only ERROR and FATAL entries are kept.
            if ((tagName == null && taskErrorObject.getTabName() == null) ||
                    (tagName != null && tagName.equals(taskErrorObject.getTabName())))
            {
                if ((taskErrorObject.getErrorLevel() == ErrorLevel.ERROR) ||
                    (taskErrorObject.getErrorLevel() == ErrorLevel.FATAL))
                {
                    results.add(taskErrorObject);
                }
            }
        }
    
        return results;
    }
    
  
    public Vector getMessagesForTab(String tagName)
    {
        Vector results = new Vector();

        Iterator iterator = _messageCollection.iterator();
        while (iterator.hasNext())
        {
            TaskErrorObject taskErrorObject = (TaskErrorObject)
                iterator.next();
            // Uses the same tab matching as getErrorsForTab but keeps messages of every level.
            if ((tagName == null && taskErrorObject.getTabName() == null) ||
                    (tagName != null && tagName.equals(taskErrorObject.getTabName())))
            {
                results.add(taskErrorObject);
            }
        }
    
        return results;
    }

    /*****ADDERS****/
    public void addSuccess(String message)
    {
       // Component is empty, step is UNKNOWN and the tab is null, so this message counts as
       // untagged for the tab-based queries and clears.
       TaskErrorObject toAdd = new TaskErrorObject(message,"",
                                                       ProcessStep.UNKNOWN,
                                                       ErrorLevel.SUCCESS,
                                                       null);
                                                    
       addErrorObject(toAdd);
    }
    
    public void addInfo(String message)
    {
       TaskErrorObject toAdd = new TaskErrorObject(message,"", 
                                                       ProcessStep.UNKNOWN, 
                                                       ErrorLevel.INFO,
                                                       null);
           
       addErrorObject(toAdd);
    }
    
    public void addWarning(String message)
    {
        TaskErrorObject toAdd = new TaskErrorObject(message,"", 
                                                    ProcessStep.UNKNOWN, 
                                                    ErrorLevel.WARNING, 
                                                    null);
           
       addErrorObject(toAdd);  
    }
    
    public void addError(String message)
    {
       TaskErrorObject toAdd = new TaskErrorObject(message,"", 
                                                    ProcessStep.UNKNOWN, 
                                                    ErrorLevel.ERROR, 
                                                    null);
           
       addErrorObject(toAdd);
    }
    
    public void addFatal(String message)
    {
        TaskErrorObject toAdd = new TaskErrorObject(message,"", 
                                                     ProcessStep.UNKNOWN, 
                                                     ErrorLevel.FATAL, 
                                                     null);
        addErrorObject(toAdd);
    }
    
    public void addSuccess(String tag, String message)
    {
       // The tagged adders differ from the untagged ones only in storing the given tag as the tab
       // name, so the message is found by getMessagesForTab(tag) and cleared by
       // clearErrorObjectsByTag(tag).
       TaskErrorObject toAdd = new TaskErrorObject(message,"",
                                                       ProcessStep.UNKNOWN,
                                                       ErrorLevel.SUCCESS,
                                                       tag);
                                                    
       addErrorObject(toAdd);
    }
    
    public void addInfo(String tag, String message)
    {
       TaskErrorObject toAdd = new TaskErrorObject(message,"", 
                                                       ProcessStep.UNKNOWN, 
                                                       ErrorLevel.INFO,
                                                       tag);
           
       addErrorObject(toAdd);
    }
    
    public void addWarning(String tag, String message)
    {
        TaskErrorObject toAdd = new TaskErrorObject(message,"", 
                                                    ProcessStep.UNKNOWN, 
                                                    ErrorLevel.WARNING, 
                                                    tag);
           
       addErrorObject(toAdd);  
    }
    
    public void addError(String tag, String message)
    {
       TaskErrorObject toAdd = new TaskErrorObject(message,"", 
                                                    ProcessStep.UNKNOWN, 
                                                    ErrorLevel.ERROR, 
                                                    tag);
           
       addErrorObject(toAdd);
    }
    
    public void addFatal(String tag, String message)
    {
        TaskErrorObject toAdd = new TaskErrorObject(message,"", 
                                                    ProcessStep.UNKNOWN, 
                                                    ErrorLevel.FATAL, 
                                                    tag);
        addErrorObject(toAdd);
    }
    
    public void addFatal(String message, Vector details)
    {
        // The details are copied into the new object through setMessageDetails, which calls addAll
        // on them, so a null Vector is not accepted; the tab stays null, as with the other
        // untagged adders.
        TaskErrorObject toAdd = new TaskErrorObject(message,"", 
                                                    ProcessStep.UNKNOWN, 
                                                    ErrorLevel.FATAL,
                                                    null,
                                                    details);
        addErrorObject(toAdd);
    }
}
