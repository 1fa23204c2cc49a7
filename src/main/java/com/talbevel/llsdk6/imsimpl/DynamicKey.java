package com.talbevel.llsdk6.imsimpl;

import java.io.Serializable;

/**
 * A secret key of an environment: the time stamp it was made at (its alias), the algorithm it is
 * for and the key itself. Keys sort by time stamp, then by algorithm.
 */
public class DynamicKey implements Comparable<DynamicKey>, Serializable {

    private static final long serialVersionUID = 1L;

    public final String timeStamp;
    public final char algorithm;
    public final String key;

    public DynamicKey(String timeStamp, char algorithm, String key) {
        this.timeStamp = timeStamp;
        this.algorithm = algorithm;
        this.key = key;
    }

    public int compareTo(DynamicKey other) {
        int stamps = timeStamp.compareTo(other.timeStamp);
        return stamps != 0 ? stamps : algorithm - other.algorithm;
    }

    public boolean equals(Object o) {
        return o instanceof DynamicKey && compareTo((DynamicKey) o) == 0;
    }

    public int hashCode() {
        return timeStamp.hashCode() * 31 + algorithm;
    }
}
