/*
 * Stand-in for outside code that can't be had (the httpdbase4j library): a small
 * working HTTP server on the JDK's com.sun.net.httpserver, only what callers use.
 */
package net.homeip.donaldm.httpdbase4j;

import com.sun.net.httpserver.Headers;

public interface Request {

    /** The posted body as one entry split at the first '="'; the key is kept exactly. */
    Headers getPOSTParameters();

    String getPath();
}
