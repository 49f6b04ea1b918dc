package vasp.messagelogger;

import transport.message.Message;

import vasp.Module;

/**
 * A message log sink. ServiceLogImpl sends every message to each loaded ServiceLog and takes the
 * largest getMaxSessionId among them.
 */
public interface ServiceLog extends Module {

    /**
     * ghi thông tin của message xuống hệ thống
     *
     * @param message
     */
    public void log(Message message);

    /**
     * khởi tạo module
     */
    public void instance();

    /**
     * dừng module
     */
    @Override
    public void destroy();

    /**
     * cơ chế khi retry ghi log
     *
     * @param handle
     */
    public void setRetryHandle(RetryHandle handle);

    /**
     * lấy tên
     *
     * @return
     */
    public String getName();

    /**
     * lấy session id lon nhat
     *
     * @return
     */
    public int getMaxSessionId();
}
