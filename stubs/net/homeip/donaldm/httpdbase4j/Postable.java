/*
 * Stand-in for outside code that can't be had (the httpdbase4j library): a small
 * working HTTP server on the JDK's com.sun.net.httpserver, only what callers use.
 */
package net.homeip.donaldm.httpdbase4j;

import com.sun.net.httpserver.HttpExchange;
import java.io.File;

public interface Postable {

    Object onHandlePost(long id, HttpExchange ex, Request request, HttpResponse response, File dir, Object... extraParameters);
}
