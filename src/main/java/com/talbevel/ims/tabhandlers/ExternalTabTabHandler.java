package com.talbevel.ims.tabhandlers;

public class ExternalTabTabHandler extends ExternalTabHandlerBase   {

    private static final long serialVersionUID = -1811343166940916573L;

    /**
     * Builds the URL anew on every call. Nothing is cached.
     */
    public String getExternalUrl () throws Exception
    {
        return generateExternalURL();
    }
}
