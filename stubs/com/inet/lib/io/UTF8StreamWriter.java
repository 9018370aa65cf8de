/*
 * Stand-in for the server's com.inet.lib.io.UTF8StreamWriter: a Writer of UTF-8 text.
 */
package com.inet.lib.io;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;

/**
 * Writes UTF-8 text to a stream.
 */
public class UTF8StreamWriter extends OutputStreamWriter {

    /**
     * @param output the stream
     */
    public UTF8StreamWriter( OutputStream output ) {
        super( output, StandardCharsets.UTF_8 );
    }
}
