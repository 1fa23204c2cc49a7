/*
 * Writes XSD fragments that describe a bean's raw data from a SchemaElement array.
 * genRawDataSchema walks the array and chooses a form by entry type: typed leaf elements, nested
 * objects, adapter attribute lists, or ModKey elements with add, remove, identify, modify and
 * currentvalue parts. ModKey parts are first rendered as strings through separate XSDWriters over
 * CharArrayWriters, then pasted into the main writer. The search fragment and name block are built
 * once and kept in static fields for all later calls. The searchHandler flag switches ModKeys to a
 * repeating, indexed element without the change parts.
 */
package com.talbevel.ims.tews6;

import com.talbevel.idmutils.xmlwriter.XSDWriter;
import com.talbevel.ims.tabhandlers.TabHandlerHelper;

import java.io.CharArrayWriter;
import java.io.IOException;

/**
 * Generates XML schema definitions for Tews.
 */
public class SchemaHelper {
    private static String searchFragment;
    private static String nameBlock;

 

    /**
     * generate an XSD-defined raw data element
     */
    public static boolean genRawDataSchema(XSDWriter writer, String namespace, String elementName, SchemaElement[] schema, String schemaLocation, Object bean, boolean searchHandler) throws Exception {
        // Output shape: an element with an anonymous complex type holding a sequence of the schema
        // entries; each start call is paired with one endTag, innermost first.
        writer.startElement(elementName, null, null);
        writer.startComplexType(null, false);
        genRawDataSchemaSequence(writer, schema, bean, searchHandler);
        writer.endTag();
        writer.endTag();
        return true;
    }

  

    /**
     * generate an array of sequential attributes based upon the elements in a SchemaElement array
     */
    private static void genRawDataSchemaSequence(XSDWriter writer, SchemaElement[] schema, Object bean, boolean searchHandler) throws IOException {
        writer.startSequence(null);
        genRawDataSchema(writer, schema, bean, searchHandler);
        writer.endTag();
    }

    /**
     * generate an unordered group of attributes based upon the elements in a SchemaElement array
     */
    private static void genRawDataSchemaAll(XSDWriter writer, SchemaElement[] schema, Object bean, boolean searchHandler) throws IOException {
        // xs:all lets child elements appear in any order, each at most once; it is used for nested
        // objects and ModKey field blocks.
        writer.startAll(null);
        genRawDataSchema(writer, schema, bean, searchHandler);
        writer.endTag();
    }

    /**
     * generate an array of groups of attributes based upon the elements in a SchemaElement array
     */
    public static void genRawDataSchemaChoice(XSDWriter writer, SchemaElement[] schema, Object bean, boolean searchHandler) throws IOException {
        // xs:choice lets one of the listed elements appear; it is used for ModKey objects in
        // search form.
        writer.startChoice(null);
        genRawDataSchema(writer, schema, bean, searchHandler);
        writer.endTag();
    }

    /**
     * generate a list of attributes based upon the elements in a SchemaElement array
     */
    private static void genRawDataSchema(XSDWriter writer, SchemaElement[] schema, Object bean, boolean searchHandler) throws IOException {
        for (int i = 0; i < schema.length; i++) {
            SchemaElement se = schema[i];
            // The XSD uses the name returned by TabHandlerHelper.replaceSpecialChars, not
            // getName() directly.
            String name = TabHandlerHelper.replaceSpecialChars(se.getName());

            // add attribute for a SchemaAttribute attribute
            if (se instanceof SchemaAttribute) {
                SchemaAttribute sa = (SchemaAttribute) se;
                writer.startElement(name, sa.getType(), XSDWriter.OCCURS_OPTIONAL);
                writer.endTag();
            }
            // add object for SchemaObject
            else if (se instanceof SchemaObject) {
                SchemaObject so = (SchemaObject) se;
                writer.startElement(name, null, XSDWriter.OCCURS_OPTIONAL);
                writer.startComplexType(null, false);
                genRawDataSchemaAll(writer, so.getElements(), bean, searchHandler);
                writer.endTag();
                writer.endTag();
            }
            // add fixed list of attributes for ObjectAdapter
            else if (se instanceof SchemaAdapter) {
                SchemaAdapter sa = (SchemaAdapter) se;
                // Metadata must load before the names are read, because the three-argument
                // SchemaAdapter constructor leaves names and types unset until loadMetaData fills
                // them from the bean.
                sa.loadMetaData(bean);
                writer.startElement(name, null, XSDWriter.OCCURS_OPTIONAL);
                writer.startComplexType(null, false);
                genRawDataAdapter(writer, sa.getAttributeNames(), sa.getAttributeTypes(), searchHandler);
                writer.endTag();
                writer.endTag();
            }
            // add ModKey element
            else if (se instanceof SchemaModKey) {
                genRawDataSchemaModKey(writer, (SchemaModKey) se, name, bean, searchHandler);
            }
        }
    }

    /**
     * generate a modkey element
     */
    private static void genRawDataSchemaModKey(XSDWriter writer, SchemaModKey smk, String name, Object bean, boolean searchHandler) throws IOException {
        // load the adapter metadata
        if (smk instanceof SchemaModKeyAdapter) {
            // Adapter keys load their names and types from the bean here, before any block below
            // reads them.
            SchemaModKeyAdapter sa = (SchemaModKeyAdapter) smk;
            sa.loadMetaData(bean);
        }

        // start the ModKey element
        if (searchHandler) writer.startElement(name, null, XSDWriter.OCCURS_0_MORE);
        else writer.startElement(name, null, XSDWriter.OCCURS_OPTIONAL);

        // The key element can repeat (zero or more) for search handlers and is optional otherwise;
        // both forms hold a complex type with a sequence.
        writer.startComplexType(null, false);
        writer.startSequence(null);

        // Example: flags FLAG_NOADD | FLAG_NAME_BASED_REMOVE (0x28) skip add, write remove with
        // the name block, then write identify, modify and currentvalue with the common block.
        if (!searchHandler) {
            // All four blocks are rendered up front; currentvalue always uses the common block,
            // and the flags pick which of the others appear.
            String commonBlock = getSchemaModKeyCommonBlock(smk, bean, searchHandler);
            String searchBlock = getSchemaModKeySearchBlock(smk);
            String searchAndCommonBlock = getSchemaModKeySearchAndCommonBlock(smk, bean, searchHandler);
            // This local variable shadows the static nameBlock cache and receives the cached
            // string.
            String nameBlock = getSchemaModKeyNameBlock(smk);

            // add the "add" block
            if (!smk.isNoAdd()) {
                writer.startElement("add", null, XSDWriter.OCCURS_0_MORE);
                // When both FLAG_SEARCH_BASED_ADD and FLAG_SEARCH_AND_ATTR_BASED_ADD are set, the
                // search-only block wins.
                if(smk.isSearchBasedAdd()) {
                    writer.writeBlockIndented(searchBlock);
                }
                else if(smk.isSearchAndAttrBasedAdd()) {
                    writer.writeBlockIndented(searchAndCommonBlock);
                }
                else {
                    writer.writeBlockIndented(commonBlock);
                }
                writer.endTag();
            }

            // add the "remove" block
            if (!smk.isNoRemove()) {
                writer.startElement("remove", null, XSDWriter.OCCURS_0_MORE);
                if(smk.isNameBasedRemove()) {
                    writer.writeBlockIndented(nameBlock);
                }
                else {
                    writer.writeBlockIndented(commonBlock);
                }
                writer.endTag();
            }

            // add "modify" and "identify" blocks
            if (!smk.isNoModify()) {
                // identify and modify are written together, and both depend only on FLAG_NOMODIFY.
                writer.startElement("identify", null, XSDWriter.OCCURS_0_MORE);
                writer.writeBlockIndented(commonBlock);
                writer.endTag();

                writer.startElement("modify", null, XSDWriter.OCCURS_0_MORE);
                writer.writeBlockIndented(commonBlock);
                writer.endTag();
            }

            // add the "currentvalue" block
            writer.startElement("currentvalue", null, XSDWriter.OCCURS_0_MORE);
            writer.writeBlockIndented(commonBlock);
            writer.endTag();
            // Only the sequence closes here; the complex type and the key element close after the
            // branch.
            writer.endTag(); //To end sequence
        }
        else {
            // The search form lists the fields directly inside the sequence: adapter fields
            // without an xs:all wrapper, or object fields as a choice.
            if (smk instanceof SchemaModKeyAdapter) {
                genRawDataAdapter(writer, ((SchemaModKeyAdapter) smk).getAttributeNames(), ((SchemaModKeyAdapter) smk).getAttributeTypes(), searchHandler);
            }
            else {
                // Any key that is not a SchemaModKeyAdapter must be a SchemaModKeyObject, or this
                // cast throws ClassCastException; the same holds in the block builders.
                SchemaModKeyObject smko = (SchemaModKeyObject) smk;
                genRawDataSchemaChoice(writer, smko.getElements(), bean, searchHandler);
            }
            // Closing the sequence first places the required index attribute on the complex type,
            // after its content, as XSD requires.
            writer.endTag();
            writer.startAttribute("index", "xs:int", XSDWriter.USE_REQUIRED);
            writer.endTag();
        }

        // close the ModKey element
        writer.endTag();
        writer.endTag();
    }

    /**
     * create a string (xsd) representing an abstracted attribute list that is used in multiple places in each SchemaModKey
     */
    private static String getSchemaModKeyCommonBlock(SchemaModKey smk, Object bean, boolean searchHandler) throws IOException {
        // Rendered into memory so the same text can be pasted into add, remove, identify, modify
        // and currentvalue.
        CharArrayWriter commonBlock = new CharArrayWriter();
        XSDWriter commonXSD = new XSDWriter(commonBlock, null);

        commonXSD.startComplexType(null, false);

        if (smk instanceof SchemaModKeyAdapter) {
            // searchHandler is false on every call from genRawDataSchemaModKey, so the adapter
            // fields get an xs:all wrapper here.
            genRawDataAdapter(commonXSD, ((SchemaModKeyAdapter) smk).getAttributeNames(), ((SchemaModKeyAdapter) smk).getAttributeTypes(), searchHandler);
        }
        else {
            SchemaModKeyObject smko = (SchemaModKeyObject) smk;
            genRawDataSchemaAll(commonXSD, smko.getElements(), bean, searchHandler);
        }

        // The index attribute follows the field group, and the final endTag closes the complex
        // type.
        commonXSD.startAttribute("index", "xs:int", XSDWriter.USE_REQUIRED);
        commonXSD.endTag();
        commonXSD.endTag();

        // must close!
        commonXSD.close();

        return commonBlock.toString();
    }

    /**
     * get search criteria
     */
    private static String getSchemaModKeySearchBlock(SchemaModKey smk) throws IOException {
        // The result is a complex type holding only the cached search fragment.
        CharArrayWriter searchType = new CharArrayWriter();
        XSDWriter searchXSD = new XSDWriter(searchType, null);

        searchXSD.startComplexType(null, false);
        searchXSD.writeBlockIndented(getSchemaModKeySearchFragment(smk));
        searchXSD.endTag();

        return searchType.toString();
    }

    /**
     * get search fragment
     */
    private static String getSchemaModKeySearchFragment(SchemaModKey smk) throws IOException {
        // The fragment does not depend on the key, so one copy is built on first use and kept for
        // the life of the class. Its structure is a choice of UniqueName, FriendlyName, or one or
        // more indexed Filter elements, each a Field, Op, Value, Conj sequence, followed by an
        // index attribute.
        if( searchFragment == null ) {
            // build the fragment once and cache it
            CharArrayWriter commonBlock = new CharArrayWriter();
            XSDWriter commonXSD = new XSDWriter(commonBlock, null);

            commonXSD.startChoice(null);

            commonXSD.startElement("UniqueName", "xs:string", null);
            commonXSD.endTag();

            commonXSD.startElement("FriendlyName", "xs:string", null);
            commonXSD.endTag();

            // Filter can repeat, and each occurrence has its own required index.
            commonXSD.startElement("Filter", null, XSDWriter.OCCURS_1_MORE);

            commonXSD.startComplexType(null, false);
            commonXSD.startSequence(null);

            commonXSD.startElement("Field", "xs:string", null);
            commonXSD.endTag();

            commonXSD.startElement("Op", "tns:OperatorType", null);
            commonXSD.endTag();

            commonXSD.startElement("Value", "xs:string", null);
            commonXSD.endTag();

            commonXSD.startElement("Conj", "tns:ConjunctionType", null, Boolean.TRUE);
            commonXSD.endTag();

            // end the sequence
            commonXSD.endTag();

            commonXSD.startAttribute("index", "xs:int", XSDWriter.USE_REQUIRED);
            commonXSD.endTag();
            // end the complex type and the Filter element
            commonXSD.endTag();
            commonXSD.endTag();
            // end the choice
            commonXSD.endTag();

            // This index comes after the choice, so it belongs to whatever complex type the
            // fragment is pasted into.
            commonXSD.startAttribute("index", "xs:int", XSDWriter.USE_REQUIRED);
            commonXSD.endTag();

            // must close!
            commonXSD.close();

            searchFragment = commonBlock.toString();
        }
        return searchFragment;
    }

    /**
     * get search fragment for name-based remove
     */
    private static String getSchemaModKeyNameBlock(SchemaModKey smk) throws IOException {
        // Cached the same way as the search fragment; this block lets remove name a target only by
        // UniqueName or FriendlyName, with a required index.
        if( nameBlock == null ) {
            // build the block once and cache it
            CharArrayWriter commonBlock = new CharArrayWriter();
            XSDWriter commonXSD = new XSDWriter(commonBlock, null);

            commonXSD.startComplexType(null, false);

            commonXSD.startChoice(null);

            commonXSD.startElement("UniqueName", "xs:string", null);
            commonXSD.endTag();

            commonXSD.startElement("FriendlyName", "xs:string", null);
            commonXSD.endTag();

            // end the choice
            commonXSD.endTag();

            commonXSD.startAttribute("index", "xs:int", XSDWriter.USE_REQUIRED);
            commonXSD.endTag();
            commonXSD.endTag();

            // must close!
            commonXSD.close();

            nameBlock = commonBlock.toString();
        }
        return nameBlock;
    }

    /**
     * get search criteria
     */
    private static String getSchemaModKeySearchAndCommonBlock(SchemaModKey smk, Object bean, boolean searchHandler) throws IOException {
        // Combines the search fragment and the key's fields in one complex type, written in that
        // order.
        CharArrayWriter commonBlock = new CharArrayWriter();
        XSDWriter commonXSD = new XSDWriter(commonBlock, null);

        commonXSD.startComplexType(null, false);

        commonXSD.writeBlockIndented(getSchemaModKeySearchFragment(smk));

        if (smk instanceof SchemaModKeyAdapter) {
            genRawDataAdapter(commonXSD, ((SchemaModKeyAdapter) smk).getAttributeNames(), ((SchemaModKeyAdapter) smk).getAttributeTypes(), searchHandler);
        }
        else {
            SchemaModKeyObject smko = (SchemaModKeyObject) smk;
            genRawDataSchemaAll(commonXSD, smko.getElements(), bean, searchHandler);
        }

        commonXSD.endTag();

        // must close!
        commonXSD.close();

        return commonBlock.toString();
    }

    /**
     * generate a set of attributes based upon a String array
     */
    private static void genRawDataAdapter(XSDWriter writer, String[] attributeNames, String[] attributeTypes, boolean searchHandler) throws IOException {
        // With searchHandler false, the fields are wrapped in xs:all; with true, they are written
        // bare, and the caller supplies the enclosing group.
        if(!searchHandler) writer.startAll(null);

        // attributeNames must not be null, since the loop reads its length.
        for (int i = 0; i < attributeNames.length; i++) {
            String attributeName = attributeNames[i];
            attributeName = TabHandlerHelper.replaceSpecialChars(attributeName);

            // Each field's type falls back to xs:string: names {"a","b"} with types {"xs:int"}
            // give a as xs:int and b as xs:string, and a null type array or a null entry does the
            // same.
            String attributeType = "xs:string";
            if (attributeTypes != null && attributeTypes.length > i) {
                if (attributeTypes[i] != null) {
                    attributeType = attributeTypes[i];
                }
            }
            writer.startElement(attributeName, attributeType, XSDWriter.OCCURS_OPTIONAL);
            writer.endTag();
        }

        if(!searchHandler) writer.endTag();
    }
}
