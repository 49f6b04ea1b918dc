package vasp.messagelogger;

import transport.message.Message;

/**
 * xử lý khi retry ghi log thất bại
 */
public interface RetryFailHandle {

    /**
     * gọi khi retry thất bại
     *
     * @param message thông điệp retry thất bại
     */
    public void onRetryFail(Message message);
}
