/*
 * Buffers written bytes into a line and logs each completed line at the given priority. A '\n'
 * ends the line, a '\r' is dropped, and flush or close logs a partial line. Empty lines are never
 * logged.
 */
package com.talbevel.idmutils;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

import org.apache.log4j.Logger;
import org.apache.log4j.Priority;

/**
 * Stream that writes each line of the text written to it to a logger at the given priority.
 */
public class LoggerOutputStream extends OutputStream {

    private final Logger logger;
    private final Priority priority;
    private final ByteArrayOutputStream line = new ByteArrayOutputStream();

    public LoggerOutputStream(Logger logger, Priority priority) {
        this.logger = logger;
        this.priority = priority;
    }

    public synchronized void write(int b) {
        if (b == '\n') {
            flushLine();
        } else if (b != '\r') {
            line.write(b);
        }
    }

    public synchronized void flush() {
        flushLine();
    }

    public void close() {
        flush();
    }

    private void flushLine() {
        if (line.size() > 0) {
            // ByteArrayOutputStream.toString decodes with the platform default charset, so
            // multi-byte characters come out right only if the writer used that charset.
            logger.log(priority, line.toString());
            line.reset();
        }
    }
}
