/*
 * Holds one attribute definition. Every field is final and set once by the constructor, except the
 * data classification tag list. Most getters return a field as it is. isWellKnownAttr derives a
 * flag from the well-known name, getAttributeBindType maps the value type string to an enum, and
 * hasDataClassification searches the tags. duplicate rebuilds an instance from the same fields and
 * gives it its own tag list. The class is Serializable, so the tag list is written along with the
 * other fields.
 */
package com.talbevel.llsdk6.imsapi.baseclass;

import java.io.Serializable;
import java.util.List;
import java.util.Vector;

import com.talbevel.llsdk6.imsapi.metadata.ImsManagedObjectAttrDefinition;
import com.talbevel.llsdk6.imsapi.type.AttributeBindType;

/**
 * The definition of one attribute of a managed object type, held as plain values.
 */
public class BaseManagedObjectAttrDefinition implements ImsManagedObjectAttrDefinition, Serializable {

    /**
     * Fixed serial version, so serialized forms stay readable as long as the fields stay
     * compatible.
     */
    private static final long serialVersionUID = 1L;

    private final int _objectTypeCode;
    private final String _physicalName;
    private final String _wellKnownName;
    private final String _valueType;
    private final boolean _required;
    private final boolean _readOnly;
    private final boolean _hidden;
    private final boolean _multiValued;
    private final boolean _system;
    private final boolean _writeOnce;
    private final int _maximumLength;
    private final String _displayHint;
    private final String _displayHintData;
    private final boolean _searchable;
    private final boolean _extended;
    private final boolean _relationship;
    private final String _objectClass;
    private final String _displayName;
    private final boolean _importExportAllowed;
    /**
     * Starts as an empty Vector so hasDataClassification works before any tags are set.
     */
    private List _dataClassificationTags = new Vector();

    /**
     * @param objectTypeCode marshalling code of the object type the attribute belongs to
     * @param wellKnownName  the well-known name (%NAME%) of the attribute, null if it has none
     */
    public BaseManagedObjectAttrDefinition(int objectTypeCode, String physicalName, String wellKnownName,
            String valueType, boolean required, boolean readOnly, boolean hidden, boolean multiValued,
            boolean system, boolean writeOnce, int maximumLength, String displayHint, String displayHintData,
            boolean searchable, boolean extended, boolean relationship, String objectClass, String displayName,
            boolean importExportAllowed) {
        // Arguments are stored without checks, so null strings stay null and the maximum length is
        // kept exactly as given.
        _objectTypeCode = objectTypeCode;
        _physicalName = physicalName;
        _wellKnownName = wellKnownName;
        _valueType = valueType;
        _required = required;
        _readOnly = readOnly;
        _hidden = hidden;
        _multiValued = multiValued;
        _system = system;
        _writeOnce = writeOnce;
        _maximumLength = maximumLength;
        _displayHint = displayHint;
        _displayHintData = displayHintData;
        _searchable = searchable;
        _extended = extended;
        _relationship = relationship;
        _objectClass = objectClass;
        _displayName = displayName;
        _importExportAllowed = importExportAllowed;
    }

    public String getPhysicalName() {
        return _physicalName;
    }

    public String getDisplayName() {
        return _displayName;
    }

    /** The display name; these definitions carry no separate description. */
    public String getDescription() {
        return _displayName;
    }

    public String getWellKnownAttr() {
        return _wellKnownName;
    }

    public boolean isWellKnownAttr() {
        // True only for a non-null name of nonzero length. A null or zero-length name gives false,
        // and "%NAME%" gives true.
        return _wellKnownName != null && _wellKnownName.length() > 0;
    }

    public String getValueType() {
        return _valueType;
    }

    /** The bind type whose friendly name is the value type; STRING for any other value type. */
    public AttributeBindType getAttributeBindType() {
        // Scans every bind type and compares friendly names without regard to letter case, so a
        // value type that differs only in case still matches, and the first match wins. A null
        // _valueType never matches, because equalsIgnoreCase(null) is false.
        for (AttributeBindType t : AttributeBindType.values()) {
            if (t.getFriendlyName().equalsIgnoreCase(_valueType)) {
                return t;
            }
        }
        // An unknown or null value type falls back to a string attribute instead of failing.
        return AttributeBindType.STRING;
    }

    public String getObjectClass() {
        return _objectClass;
    }

    public String getDisplayHint() {
        return _displayHint;
    }

    public String getDisplayHintData() {
        return _displayHintData;
    }

    public int getMaximumLength() {
        return _maximumLength;
    }

    public boolean isRequired() {
        return _required;
    }

    public boolean isReadOnly() {
        return _readOnly;
    }

    public boolean isHidden() {
        return _hidden;
    }

    public boolean isMultiValued() {
        return _multiValued;
    }

    public boolean isSystem() {
        return _system;
    }

    public boolean isWriteOnce() {
        return _writeOnce;
    }

    public boolean isSearchable() {
        return _searchable;
    }

    public boolean isExtendedAttribute() {
        return _extended;
    }

    public boolean isRelationshipAttribute() {
        return _relationship;
    }

    public boolean isImportExportAllowed() {
        return _importExportAllowed;
    }

    /**
     * Returns the stored list itself, so changes made through it change this definition.
     */
    public List getDataClassificationTags() {
        return _dataClassificationTags;
    }

    public void setDataClassificationTags(List tags) {
        // Null is replaced by a new empty Vector, which keeps the field non-null for
        // hasDataClassification. A non-null list is stored as given, so later changes the caller
        // makes to it show up here.
        _dataClassificationTags = tags == null ? new Vector() : tags;
    }

    public boolean hasDataClassification(String tag) {
        // Uses the list's contains, which compares with equals, so string tags match
        // case-sensitively.
        return _dataClassificationTags.contains(tag);
    }

    /** A copy with its own list of data classification tags. */
    public Object duplicate() {
        // Passes the fields in constructor order. A new field has to be added both to the
        // constructor and to this call, or the copy will lose it.
        BaseManagedObjectAttrDefinition copy = new BaseManagedObjectAttrDefinition(_objectTypeCode, _physicalName,
                _wellKnownName, _valueType, _required, _readOnly, _hidden, _multiValued, _system, _writeOnce,
                _maximumLength, _displayHint, _displayHintData, _searchable, _extended, _relationship, _objectClass,
                _displayName, _importExportAllowed);
        // Copies the tags into a new Vector so the copy and the original never share one list. The
        // tag elements themselves are still shared.
        copy.setDataClassificationTags(new Vector(_dataClassificationTags));
        return copy;
    }
}
