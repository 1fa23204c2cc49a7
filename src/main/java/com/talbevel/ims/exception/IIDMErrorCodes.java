/*
 * Defines the string error codes 500 to 513 for IDM error conditions.
 * IMExposedTaskServiceException implements this interface so it can use these names, and it passes
 * one of them to ResourceException as the error code.
 */
package com.talbevel.ims.exception;

/**
 * 
 * This interface defines the constants for IDM specific error conditions
 */
public interface IIDMErrorCodes {
	
	/**
	 * Each value comes from a call to intern(), so none is a compile-time constant: readers fetch
	 * the field at run time, and it cannot be a switch case label.
	 */
	public final static String INVALID_SESSION_SPEC					= "500".intern();
    public final static String FIELD_VALIDATION_FAILURE             = "501".intern();
    public final static String TASK_NOT_FOUND                       = "502".intern();
    public final static String IME_NOT_FOUND                        = "503".intern();
    public final static String OPERAND_NOT_FOUND                    = "504".intern();
    public final static String TASK_PARAMETER_NOT_FOUND             = "505".intern();
    public final static String TASK_PARAMETER_MISSING				= "506".intern();
    public final static String BAD_TASK_PARAMETER_DATA				= "507".intern();
    public final static String NOT_AUTHORIZED						= "508".intern();
    public final static String AUTHENTICATION_FAILURE				= "509".intern();
    public final static String UNKNOWN_ERROR                        = "510".intern();
    public final static String ADMIN_NOT_FOUND                      = "511".intern();
    public final static String TASK_PARAMETER_NOT_SUPPORTED         = "512".intern();
    public final static String OPERAND_INVALID						= "513".intern();
}
