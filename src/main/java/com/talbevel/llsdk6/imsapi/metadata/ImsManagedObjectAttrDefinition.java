package com.talbevel.llsdk6.imsapi.metadata;

import java.util.List;

/**
 * Definition of an attribute of a managed object type.
 */
public interface ImsManagedObjectAttrDefinition extends AttributeDetails {

    public boolean isExtendedAttribute();

    public boolean isRelationshipAttribute();

    public boolean isImportExportAllowed();

    public List getDataClassificationTags();

    public void setDataClassificationTags(List tags);

    /**
     * @return true when the data classification tags contain this tag
     */
    public boolean hasDataClassification(String tag);

    public Object duplicate();
}
