/*
 * Appends timestamped message lines to a per-name text file, shared through a static registry so
 * every caller asking for the same name writes through one object. The file lives in a
 * subdirectory named after the log under Config.getLogDir(), is named with the log name plus
 * VaspUtils.getFullDate(), and is opened in append mode. On each call log compares the day of
 * month with the stored one and, when they differ, closes the writer and opens a fresh file. log
 * and destroy serialize on one lock object.
 */
package vasp.messagelogger;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;

import org.apache.log4j.Logger;

import transport.message.Message;

import utils.Config;

import vasp.utils.VaspUtils;

/**
 * xử lí lưu thông điệp xuống file, mỗi tên chỉ có một đối tượng
 * để các chain khác nhau cũng sử dụng
 */
public class FileServiceLog implements ServiceLog {

    protected FileWriter writer;
    protected Logger logger;
    protected String name;
    /**
     * Guards writer, date and curPath across log, destroy and the rollover that log performs.
     */
    protected Object lock;
    protected SimpleDateFormat format;
    /**
     * Day of month (1 to 31) of the file currently open, compared by log to decide rollover.
     */
    protected int date;
    protected String curPath;
    /**
     * Maps each name to its one shared instance; creation goes through the synchronized factory.
     */
    protected final static Hashtable<String, FileServiceLog> modules = new Hashtable<String, FileServiceLog>();

    protected FileServiceLog(String name) {
        this.name = name;
        logger = Logger.getLogger(FileServiceLog.class);
        lock = new Object();
        format = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        // The day is captured before instance() opens the file, so the first rollover happens at
        // the next change of day of month.
        date = Calendar.getInstance().get(Calendar.DATE);
        instance();
    }

    /**
     * Synchronized so two callers with a new name cannot both create an instance; a null name
     * returns null.
     */
    public static synchronized FileServiceLog getFileServiceLog(String name) {
        if (name == null) {
            return null;
        }
        if (modules.containsKey(name)) {
            return modules.get(name);
        }
        FileServiceLog module = new FileServiceLog(name);
        modules.put(name, module);
        return module;
    }

    /**
     * Closes every registered writer; the entries stay in the map.
     */
    public static void destroyAll() {
        Iterator i = modules.keySet().iterator();
        while (i.hasNext()) {
            FileServiceLog flog = modules.get(i.next());
            flog.destroy();
        }
    }

    @Override
    public void reload() {
        logger.info("reload file service logger");
    }

    /**
     * xử lí lưu thông tin xuống file
     *
     * @param message
     */
    @Override
    public void log(Message message) {
        // If instance() failed, writer is null and messages are dropped with a warning.
        synchronized (lock) {
            if (this.writer == null) {
                logger.warn("write null file service log");
                return;
            }
            try {
                int curDate = Calendar.getInstance().get(Calendar.DATE);
                // e.g. stored day 31 and current day 1 differ, so the old file is closed and a new
                // one opened whose name carries the new full date.
                if (curDate != date) {
                    //reload log file
                    date = curDate;
                    try {
                        logger.info("close out of date log file:" + this.curPath);
                        writer.close();
                    } catch (IOException e) {
                        logger.error(e.getMessage(), e);
                    }

                    //instance log file
                    instance();
                }
                // Each line is "dd/MM/yyyy HH:mm:ss", a tab, the message's debugString and CRLF.
                writer.write(format.format(new Date()) + "\t"
                        + message.debugString());
                writer.write("\r\n");
            } catch (IOException ex) {
                logger.error(ex.getMessage(), ex);
            }
        }
    }

    @Override
    public void instance() {
        try {
            String dir = Config.getLogDir() + File.separator + name;
            File f = new File(dir);
            // If the directory neither exists nor can be created, the method returns and writer
            // keeps its previous value.
            if (!f.exists() && !f.mkdirs()) {
                logger.error("fail to close directory");
                return;
            }
            curPath = dir + File.separator + name + "." + VaspUtils.getFullDate();
            logger.info("create new file service log :" + this.curPath);
            // Append mode keeps earlier lines when the same path is opened again.
            writer = new FileWriter(curPath, true);
        } catch (IOException ex) {
            logger.error(ex.getMessage(), ex);
        }
    }

    @Override
    public void destroy() {
        synchronized (lock) {
            if (this.writer == null) {
                logger.warn("close null file service log");
                return;
            }
            logger.info("close file service log:" + this.curPath);
            try {
                writer.flush();
                writer.close();
            } catch (IOException ex) {
                logger.error(ex.getMessage(), ex);
            }
        }
    }

    /**
     * Retry handles are ignored here; file writes are not retried.
     */
    @Override
    public void setRetryHandle(RetryHandle handle) {
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * This logger tracks no session ids and always reports 0.
     */
    @Override
    public int getMaxSessionId() {
        return 0;
    }
}
