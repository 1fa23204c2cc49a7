/*
 * Keeps RawData entries in insertion order and answers queries by scanning every entry linearly.
 * Single-result lookups return the first match or null. Multi-result lookups return a new Vector,
 * which is empty when nothing matches. getDataByAction also routes its matches through
 * sortRawData, so its result is ordered by index with one entry per index.
 */
package com.talbevel.ims.tabhandlers;

import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

public class RawDataCollection {

    Vector<RawData> _data;

    public RawDataCollection() {
        _data = new Vector<RawData>();
    }

    public void add(RawData data) {
        _data.add(data);
    }

    public Vector<RawData> getSpecificIndex(int index) {

        Vector<RawData> results = new Vector<RawData>();

        for (RawData rawData : _data) {
            if (rawData.getIndex() == index)
                results.add(rawData);
        }

        return results;
    }

    /**
     * Requires both the action and the index to match, and returns the earliest added entry that
     * does, or null if none does.
     */
    public RawData getIndexActionData(int index, String action) {

        for (RawData rawData : _data) {
            if (rawData.getAction().equals(action)) {
                if (rawData.getIndex() == index)
                    return rawData;
            }
        }
        return null;
    }

    /**
     * Uses the same filter as getIndexActionData but collects every match in insertion order
     * instead of stopping at the first.
     */
    public Vector<RawData> getAttributes(int index, String action) {
        Vector<RawData> results = new Vector<RawData>();
        for (RawData rawData : _data) {
            if (rawData.getAction().equals(action)) {
                if (rawData.getIndex() == index)
                    results.add(rawData);
            }
        }

        return results;
    }

    /**
     * Returns only the first entry with this name; use getSpecificParameterMultiple when a name
     * can repeat.
     */
    public RawData getSpecificParameter(String name) {
        for (RawData rawData : _data) {
            if (rawData.getParamName().equals(name))
                return rawData;
        }
        return null;
    }

    public Vector<RawData> getDataByParamName(String paramName) {
        return getSpecificParameterMultiple(paramName);
    }

    public Vector<RawData> getSpecificParameterMultiple(String name) {
        Vector<RawData> results = new Vector<RawData>();

        for (RawData rawData : _data) {
            if (rawData.getParamName().equals(name))
                results.add(rawData);
        }

        return results;
    }

    public Vector<RawData> getDataByModKey(String modKey) {

        Vector<RawData> results = new Vector<RawData>();

        for (RawData rawData : _data) {
            if (rawData.getModKey().equals(modKey))
                results.add(rawData);
        }

        return results;
    }

    public Vector<RawData> getDataByAction(String action) {

        Vector<RawData> results = new Vector<RawData>();

        for (RawData rawData : _data) {
            if (rawData.getAction().equals(action))
                results.add(rawData);
        }
        // Unlike the other getters, this result is reordered by index and loses duplicates; see
        // sortRawData.
        return sortRawData(results);
    }

    /**
     * Sort a raw data collection on index value; entries with the same index keep only the last one.
     * @param rawData
     */
    public Vector<RawData> sortRawData(Vector<RawData> rawData) {


        if (rawData == null)
            return new Vector<RawData>();
        
        Vector<RawData> sortedRawData = new Vector<RawData>();

        // The TreeMap keeps keys in ascending order, and put replaces any earlier entry with the
        // same index. For example, input indexes 2, -1, 2 yield [-1, 2], where the 2 is the later
        // entry.
        Map<Integer, RawData> sortedMap = new TreeMap<Integer, RawData>();

        for (RawData cur : rawData) {
            sortedMap.put(cur.getIndex(), cur);
        }
        
        sortedRawData.addAll(sortedMap.values());

        return sortedRawData;
    }


    /**
     * Matches on the first index and the attribute name together; the second index is not checked.
     */
    public Vector<RawData> getSecondAttributes(int firstIndex, String attributeName) {

        Vector<RawData> results = new Vector<RawData>();

        for (RawData rawData : _data) {
            if (rawData.getIndex() == firstIndex && rawData.getAttribute().equals(attributeName))
                results.add(rawData);
        }

        return results;
    }

    /**
     * Returns the first entry whose second index and attribute both match, or null.
     */
    public RawData getSecondAttributeUsingSecondIndex(int secondIndex, String attributeName) {

        for (RawData rawData : _data) {
            if (rawData.getSecondIndex() == secondIndex && rawData.getAttribute().equals(attributeName))
                return rawData;
        }
        return null;
    }

    /**
     * Returns max index for provide mod key
     * @param ModKey not null
     * @return the highest index for the mod key, or -1 if there is none
     */
    public int getMaxIndexForModKey(String ModKey){
        // Starting at -1 makes -1 the result when no entry has this mod key. Unindexed entries
        // (-1) never raise the maximum.
        int max = -1;
        for(RawData rawData : _data){
           if(rawData.getModKey().equals(ModKey)){
               int candidate = rawData.getIndex();
               if(candidate > max)
                  max = candidate;
           }
        }
        return max;
    }
}
