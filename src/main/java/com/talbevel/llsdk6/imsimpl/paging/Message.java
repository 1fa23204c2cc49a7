package com.talbevel.llsdk6.imsimpl.paging;

import java.io.Serializable;

/**
 * A message that a search hands back with its results, such as a row limit that was reached.
 */
public class Message implements Serializable {

    private static final long serialVersionUID = 1L;

    private String key;
    private String text;

    public Message(String key, String text) {
        this.key = key;
        this.text = text;
    }

    public String getKey() {
        return key;
    }

    public String getText() {
        return text;
    }

    public boolean equals(Object o) {
        return o instanceof Message && String.valueOf(key).equals(String.valueOf(((Message) o).key))
                && String.valueOf(text).equals(String.valueOf(((Message) o).text));
    }

    public int hashCode() {
        return String.valueOf(key).hashCode() * 31 + String.valueOf(text).hashCode();
    }

    public String toString() {
        return text;
    }
}
