package com.talbevel.ims.plugin;

/**
 * Raised while reading a plug-in descriptor when an element is invalid, for example when a
 * required attribute is missing or names an unknown class.
 */
public class ValidationError extends Exception
{
    private static final long serialVersionUID = 1L;

    public ValidationError(String message)
    {
        super(message);
    }
}
