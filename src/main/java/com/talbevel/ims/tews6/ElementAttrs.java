/*
 * Implements the SAX Attributes interface over a HashMap that is filled from another Attributes
 * object at construction and keyed by each attribute's local name. Only the two getValue lookups
 * use the map. The other methods return fixed results of 0, null or -1.
 */
package com.talbevel.ims.tews6;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

import org.xml.sax.Attributes;

/**
 * Attributes view backed by a map of attribute local names to values.
 */
public class ElementAttrs implements Attributes {
	@Override
	public int getLength() {
		return 0;
	}

	@Override
	public String getURI(int i) {
		return null;
	}

	@Override
	public String getLocalName(int i) {
		return null;
	}

	@Override
	public String getQName(int i) {
		return null;
	}

	@Override
	public String getType(int i) {
		return null;
	}

	@Override
	public String getValue(int i) {
        // Walks the map's values in HashMap iteration order, so index i follows that order, not
        // the source order. An empty map or an index past the end gives null.
        if (m_Values.isEmpty())
            return null;

            Collection c = m_Values.values();
            Iterator it = c.iterator();
            int j=0;
            while(it.hasNext())
            {
                Object v = it.next();
                if(j == i)
                {
                    return (String)v;
                }
                j++;
            }

        return null;

	}

	@Override
	public int getIndex(String uri, String localName) {
		return -1;
	}

	@Override
	public int getIndex(String qName) {
		return -1;
	}

	@Override
	public String getType(String uri, String localName) {
		return null;
	}

	@Override
	public String getType(String qName) {
		return null;
	}

	@Override
	public String getValue(String uri, String localName) {
		return null;
	}

	@Override
	public String getValue(String qName) {
		return (String)m_Values.get(qName);
	}

	private final int m_length=0;
	private final HashMap m_Values;

	public ElementAttrs(Attributes attrs) {
		int m_length = attrs.getLength();
        m_Values=new HashMap(m_length);
		for (int i = 0; i < m_length; i++) {
			// Keys are local names, so two attributes that share a local name in different
			// namespaces keep only the later value.
			m_Values.put(attrs.getLocalName(i), attrs.getValue(i));
    }
	}
}
