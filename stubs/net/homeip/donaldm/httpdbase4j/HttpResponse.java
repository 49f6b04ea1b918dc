/*
 * Stand-in for outside code that can't be had (the httpdbase4j library): a small
 * working HTTP server on the JDK's com.sun.net.httpserver, only what callers use.
 */
package net.homeip.donaldm.httpdbase4j;

public class HttpResponse {

    private String mimeType = "text/plain";
    private String body = "";

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getBody() {
        return body;
    }
}
