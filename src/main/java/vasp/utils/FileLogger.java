/*
 * Buffers log lines in memory and writes them out in batches. log appends a line to a byte buffer,
 * and process flushes the buffer to a new timestamped file when more than MAX_BUFFERED_LINE lines
 * wait or TIME_OUT has passed since the last save, then sleeps a second. stop writes any remaining
 * lines before stopping the worker.
 */
package vasp.utils;

import com.viettel.mmserver.base.ProcessThreadMX;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FileLogger extends ProcessThreadMX {
    private static int MAX_BUFFERED_LINE = 1024;
    private static long TIME_OUT = 1 * 60 * 1000;
    private SimpleDateFormat fmt = new SimpleDateFormat(
        "yyMMddHHmmssSSS'.txt'");
    private volatile long lastSave = System.currentTimeMillis();
    public String path;
    private volatile int line = 0;
    private ByteArrayOutputStream bout = null;
    private PrintWriter pout = null;

    public FileLogger() {
        super("File-logger-writer");
        initOutputStream();
    }

    private void initOutputStream() {
        if (pout != null)
            pout.close();
        bout = new ByteArrayOutputStream();
        pout = new PrintWriter(bout);
    }

    protected void process() {
        // With MAX_BUFFERED_LINE at 1024, the flush comes only once 1025 lines are waiting, and it
        // can lag by up to the one-second sleep.
        if ((MAX_BUFFERED_LINE < line)
            || (System.currentTimeMillis() > lastSave + TIME_OUT))
            flushToFile();
        try {
            Thread.sleep(1000);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public synchronized void log(String line) {
        this.line++;
        pout.println(line);
        pout.flush();
    }

    /**
     * Synchronized with log, so no line can be added between the write and the buffer reset. The
     * file name is path directly followed by the formatted time, so path needs its own trailing
     * separator.
     */
    private synchronized void flushToFile() {
        lastSave = System.currentTimeMillis();
        if (line > 0) {
            String fileName = fmt.format(new Date());
            try {
                FileOutputStream fout = new FileOutputStream(new File(path
                    + fileName));

                try {
                    fout.write(bout.toByteArray());
                } finally {
                    fout.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // The counter and buffer are reset even when the write failed, so those lines are
            // dropped.
            line = 0;
            initOutputStream();
        }
    }

    @Override
    public void start() {
        super.start();
    }

    @Override
    public void stop() {
        flushToFile();
        super.stop();
    }

    public static void main(String[] args) {
    }
}
