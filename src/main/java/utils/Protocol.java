/*
 * Splits a url into scheme, host and port each time it is set.
 */
package utils;

/**
 * A url of the form scheme://host:port/path, such as rmi://localhost:1099/gateway or
 * smtp://localhost:25.
 */
public class Protocol {

    protected String url;
    protected String protocol;
    protected String ip;
    protected int port;

    public Protocol(String url) {
        setUrl(url);
    }

    public void setUrl(String url) {
        this.url = url;
        String rest = url;
        int i = rest.indexOf("://");
        protocol = i < 0 ? "" : rest.substring(0, i);
        rest = i < 0 ? rest : rest.substring(i + 3);
        i = rest.indexOf('/');
        rest = i < 0 ? rest : rest.substring(0, i);
        i = rest.lastIndexOf(':');
        ip = i < 0 ? rest : rest.substring(0, i);
        // A port that is not a number makes parseInt throw NumberFormatException.
        port = i < 0 ? 0 : Integer.parseInt(rest.substring(i + 1));
    }

    public String getUrl() {
        return url;
    }

    public String getProtocol() {
        return protocol;
    }

    public String getIp() {
        return ip;
    }

    public int getPort() {
        return port;
    }
}
