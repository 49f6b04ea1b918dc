/*
 * Stand-in for outside code that can't be had (the httpdbase4j library): a small
 * working HTTP server on the JDK's com.sun.net.httpserver, only what callers use.
 */
package net.homeip.donaldm.httpdbase4j;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import org.apache.log4j.Logger;

public class FileHttpd {

    private static final Logger logger = Logger.getLogger(FileHttpd.class);
    private final File homeDir;
    private final int poolSize;
    private final Map<String, Postable> handlers = new ConcurrentHashMap<String, Postable>();
    private final AtomicLong counter = new AtomicLong();
    private HttpServer server;
    private ExecutorService executor;
    private int port = 0;

    public FileHttpd(File homeDir, int poolSize) {
        this.homeDir = homeDir;
        this.poolSize = poolSize > 0 ? poolSize : 1;
    }

    public void addPostHandler(String name, Postable handler) {
        handlers.put(name, handler);
    }

    public void removePostHandler(String name) {
        handlers.remove(name);
    }

    public int getPort() {
        return port;
    }

    public synchronized boolean isStarted() {
        return server != null;
    }

    public synchronized boolean start(int port, String root) throws IOException, NoSuchFieldException {
        if (server != null) {
            return false;
        }
        HttpServer s = HttpServer.create(new InetSocketAddress(port), 0);
        s.createContext("/", this::handle);
        executor = Executors.newFixedThreadPool(poolSize);
        s.setExecutor(executor);
        s.start();
        server = s;
        this.port = s.getAddress().getPort();
        return true;
    }

    public synchronized boolean stop(int secs) {
        if (server == null) {
            return false;
        }
        // the running exchanges get at most secs seconds, then the server closes at once
        executor.shutdown();
        try {
            executor.awaitTermination(Math.max(secs, 0), TimeUnit.SECONDS);
        } catch (InterruptedException ex) {
            logger.error(ex.getMessage(), ex);
        }
        server.stop(0);
        executor.shutdownNow();
        server = null;
        executor = null;
        return true;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            if (!"POST".equalsIgnoreCase(ex.getRequestMethod())) {
                answer(ex, 405, "text/plain", "Method Not Allowed");
                return;
            }
            String path = ex.getRequestURI().getPath();
            Postable handler = handlers.get(path.substring(path.lastIndexOf('/') + 1));
            if (handler == null) {
                answer(ex, 404, "text/plain", "Not Found");
                return;
            }
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            HttpResponse response = new HttpResponse();
            try {
                handler.onHandlePost(counter.incrementAndGet(), ex, new PostRequest(path, body), response, homeDir);
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
                answer(ex, 500, "text/plain", "Internal Server Error");
                return;
            }
            String mime = response.getMimeType() == null ? "text/plain" : response.getMimeType();
            answer(ex, 200, mime, response.getBody() == null ? "" : response.getBody());
        } catch (IOException e) {
            logger.error(e.getMessage(), e);
        } finally {
            ex.close();
        }
    }

    private static void answer(HttpExchange ex, int status, String mime, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", mime);
        ex.sendResponseHeaders(status, bytes.length > 0 ? bytes.length : -1);
        if (bytes.length > 0) {
            OutputStream os = ex.getResponseBody();
            os.write(bytes);
            os.flush();
        }
    }

    private static class PostRequest implements Request {

        private final String path;
        private final Headers parameters = new ExactHeaders();

        PostRequest(String path, String body) {
            this.path = path;
            int at = body.indexOf("=\"");
            List<String> value = new ArrayList<String>();
            value.add(at < 0 ? "" : body.substring(at + 2));
            parameters.put(at < 0 ? body : body.substring(0, at), value);
        }

        public Headers getPOSTParameters() {
            return parameters;
        }

        public String getPath() {
            return path;
        }
    }

    /** Headers that keep keys exactly as given (plain Headers normalizes them). */
    private static class ExactHeaders extends Headers {

        /**
         * Only put, get, getFirst, containsKey and keySet use this map. Other Headers methods,
         * such as size, entrySet, values or remove, still see the inherited map, which stays empty
         * here, whereas in the JDK's Headers every method works on the same entries.
         */
        private final Map<String, List<String>> exact = new LinkedHashMap<String, List<String>>();

        public List<String> put(String key, List<String> value) {
            return exact.put(key, value);
        }

        public List<String> get(Object key) {
            return exact.get(key);
        }

        public String getFirst(String key) {
            List<String> l = exact.get(key);
            return (l == null || l.isEmpty()) ? null : l.get(0);
        }

        public boolean containsKey(Object key) {
            return exact.containsKey(key);
        }

        public Set<String> keySet() {
            return exact.keySet();
        }
    }
}
