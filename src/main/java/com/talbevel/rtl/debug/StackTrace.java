package com.talbevel.rtl.debug;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.util.ArrayList;

/**
 * This class is used to format a stack trace contained within a Throwable.
 */
public class StackTrace {

    private static final String MSG_NO_LOCATON_FOUND = "< No Location Found >";

    private Throwable              m_Throwable            = null;

    /**
     * The list is created lazily by getLocations, so location() still works when parsing failed
     * and the list stayed empty.
     */
    private ArrayList              m_Locations            = null;

    /**
     * Initializing constructor
     *
     * @param thrown
     *            A Throwable containing the stack.
     */
    public StackTrace(Throwable thrown) {
        m_Throwable = thrown;
        // The trace is parsed once here; later changes to the throwable are not reflected.
        populateLocations();
    }

    /**
     * Access method for the name of the Throwable
     *
     * @return String
     */
    public String getExceptionClassName() {
        // If the constructor was given null, parsing fails quietly but this throws a
        // NullPointerException, as it does after clear().
        return m_Throwable.getClass().getName();
    }

    /**
     * Access method for the Throwable's message
     *
     * @return String
     */
    public String getExceptionMessage() {
        return m_Throwable.getMessage();
    }

    /**
     * Access the list of locations from the stack.
     *
     * @return ArrayList
     */
    private ArrayList getLocations() {
        if (m_Locations == null) {
            m_Locations = new ArrayList();
        }

        return m_Locations;
    }

    /**
     * Accumulates the output from formatting a stack into a PrintWriter as a String.
     * @param thrown The throwable to produce a stack hierarchy from.
     * @return String A string containing the full stack hierarchy.
     */
    public static String stackAsString(Throwable thrown) {

        try {

        ByteArrayOutputStream exceptOutputStream = new ByteArrayOutputStream() {
            public String toString() {
                // Decoding uses the platform default charset, which is the same one PrintWriter
                // used to encode.
                return (new String(toByteArray()));
            }
        };

        PrintWriter printWriter = new PrintWriter(exceptOutputStream);
        // The text is whatever the throwable's own printStackTrace produces, e.g. an RtlException
        // prints its target's trace instead.
        thrown.printStackTrace(printWriter);
        printWriter.flush();

        return exceptOutputStream.toString();

        }catch(Exception igorned){}

        // The method returns null on any failure, including a null throwable.
        return null;
    }

    /**
     * This is where we parse up the stack trace and populate the location list
     * based on the basic location of the text into our target list. Cuts out
     * the first line (the exception occurrence) and trims the beginning
     * whitespace off of the line.
     */
    private void populateLocations() {
        try {
            BufferedReader bufferReader = new BufferedReader(new StringReader(stackAsString(m_Throwable)));

            int lineIndex = 0;

            String currentLine = null;

            while ((currentLine = bufferReader.readLine()) != null) {
                // The first line is the exception's own header, so location(0) is the first frame;
                // any "Caused by" lines are kept, trimmed like the frames.
                if (lineIndex != 0) {
                    getLocations().add(currentLine.trim());
                }

                lineIndex++;
            }

            bufferReader.close();
        } catch (Exception e) {
        }
    }

    /**
     * Access an specific indexed item in the list of stack walk locations, if
     * there is not an item at that index, a canned set of text is returned.
     *
     * @param index
     *            The index to retrieve from the location list
     * @return String The info from the stack
     */
    public String location(int index) {
        // A negative index, an index past the end, or any index after clear() gives the
        // placeholder text.
        if (index >= 0 && index < getLocations().size()) {
            return (String) getLocations().get(index);
        } else {
            return MSG_NO_LOCATON_FOUND;
        }
    }

    /**
     * Cleans up object allocations to allow quicker cleanup by the garbage collector
     */
    public void clear() {

        m_Throwable = null;

        if (m_Locations != null) {
            m_Locations.clear();
            m_Locations = null;
        }
    }
}
