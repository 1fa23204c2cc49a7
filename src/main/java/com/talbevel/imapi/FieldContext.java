package com.talbevel.imapi;

import com.talbevel.llsdk6.imsapi.collections.PropertyDict;
import com.talbevel.llsdk6.imsapi.metadata.ScreenField;

import java.util.Vector;

/**
 * This interface provides the ability to obtain data for and manipulate a
 * ScreenField in your listener code.
 * <p>
 * If a listener (or listeners) is the only controller of the
 * field, meaning that you implement the provisioning for the field, you
 * should set readonly and hidden for the field in the screen editor.  This
 * way the Java Plug-In should never surface the control.  As such, for this
 * case the only methods that would be valid in the <code>FieldContext</code>
 * object would be <code>getScreenField</code> and <code>getConfig</code>.
 * </p>
 * <p>
 * If you prefer to allow the user to make their own selections and changes,
 * however you wish to override from time to time, you can show, hide, disable,
 * and enable the field as needed and as you desire.  This is the type of control
 * you would have if you wrote your own custom popup window to be shown based on
 * certain criteria.
 * </p>
 * <p>
 * Listeners can also be written only to be utility functions which are called
 * by other listeners.  This is the best way to package a utility function in order
 * to avoid duplicate code and to centralize that code centrally on the server side.
 * You can take advantage of the metatdata tools to get information about your field
 * including the name in order to determine what you'd like to do with it.
 * </p>
 * <p>
 * The following is a very basic range checking example.
 * </p>
 * <pre>
 * <code>
 *
 * public int after( TaskContext ctx ) throws Exception
 * {
 *   // we will only map values in the field screen
 *     for (int i=0; i<ctx.getFieldScreenNames().size(); i++)
 *     {
 *       FieldScreenContext fctx = (FieldScreenContext)ctx.getFieldScreenContext(i);
 *       // we only map fields on the main screen
 *       if (fctx.getScreenName().equals("main"))
 *       {
 *         for (int j=0; j<fctx.getScreenFieldIds().size(); j++)
 *         {
 *           FieldContext fldCtx = fctx.getFieldContext(j);
 *
 *           // look for the field that is the source of the events
 *           if (fctx.getActiveScreenFieldName().equals(fldCtx.getScreenField().getName()))
 *           {
 *             String value = fldCtx.getValue();
 *             if ( value != null && Integer.parseInt(value) < 100)
 *             {
 *               // the value is out of range, set the error
 *               setError("error", "value must be 100 or greater.");
 *               // return failure which will cause the task to fail
 *               return TaskAdapter.FAILURE;
 *             }
 *           }
 *         }
 *       }
 *     }
 *
 *     return TaskAdapter.CONTINUE;
 * }
 * </code>
 * </pre>
 */
public interface FieldContext extends ScreenContext
{

	/**
	 * Returns the ScreenField associated with this context.
	 *
	 * @return The ScreenField associated with this context.
	 */
	public ScreenField getScreenField();

	/**
	 * Returns the ScreenField configuration associated with this context.
	 *
	 * @return The ScreenField configuration associated with this context.
	 */
	public PropertyDict getConfig();

    /**
     * Returns the value of the field for this object.  Note that this
     * works for either object types.
     * @return field value
     */
    public String getValue() throws Exception;

    /**
     * Returns the value of the multi-value field for this object.  This
     * results in a <code>Vector</code> with one or more multi-values.  This
     * method only applies to the single selection list and multiple selection list
     * screen field controls.
     * @return a vector of one or more currently selected multi-values for this field
     */
    public Vector getMultiValue() throws Exception;

    /**
     * Sets the value of the field for this object.  Note that this
     * works for either object types and will return the value of the
     * specified value if the object supports the reading of keywords.
     * For Attribute type keywords, the set is known to work.  As for
     * Decision Point type keywords, you should call <code>setMultiValue</code>.
     * @param  value field value
     */
    public void setValue(String value) throws Exception;

    /**
     * Sets the multi-value field for this object.  This
     * results in a <code>Vector</code> with one or more multi-values.  This
     * method only applies to the single selection list and multiple selection list
     * screen field controls.
     * @param values a <code>Vector</code> of one or more keyword values to select
     */
    public void setMultiValue(Vector values) throws Exception;

    /**
     * The hide method indicates that the field should be hidden.  This call
     * will fail in the event that the FieldState property causes the field
     * to be hidden as well. That property always wins.
     */
    public void hide();

    /**
     * The show method indicates that the field should be shown.  This call
     * will fail in the event that the FieldState property causes the field
     * to be hidden as well. That property always wins.
     */
    public void show();

    /**
     * The disable method indicates that the field should be disabled.  This call
     * will fail in the event that the FieldState property causes the field
     * to be disabled as well. That property always wins.
     */
    public void disable();

    /**
     * The enable method indicates that the field should be enabled.  This call
     * will fail in the event that the FieldState property causes the field
     * to be enabled as well. That property always wins.
     */
    public void enable();
}
