/*
 * Exposes the external URL as a tab property. getExternalUrl rebuilds it through
 * generateExternalURL on every read, and getSchema declares it as the single string attribute
 * externalUrl under the ExternalUrl key.
 */
package com.talbevel.ims.tabhandlers;

import com.talbevel.imapi.TabHandlerMetaDataContext;
import com.talbevel.ims.tews6.SchemaAttribute;
import com.talbevel.ims.tews6.SchemaElement;

public class ExternalTabTabHandler extends ExternalTabHandlerBase   {

    private static final long serialVersionUID = -1811343166940916573L;

    public String getExternalUrl () throws Exception
    {
        return generateExternalURL();
    }

    /**
     * TEWS reads the URL through getExternalUrl.
     */
    public SchemaElement[] getSchema(TabHandlerMetaDataContext mdcontext) throws Exception
    {
        return new SchemaElement[] { new SchemaAttribute(EXTERNALURL, "externalUrl", SchemaAttribute.TYPE_STRING) };
    }
}
