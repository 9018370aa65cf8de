/*
 * Stand-in for the server's com.inet.lib.io.UTF8StreamReader: a Reader of UTF-8 text.
 */
package com.inet.lib.io;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Reads UTF-8 text from a stream.
 */
public class UTF8StreamReader extends InputStreamReader {

    /**
     * @param input the stream
     */
    public UTF8StreamReader( InputStream input ) {
        super( input, StandardCharsets.UTF_8 );
    }
}
