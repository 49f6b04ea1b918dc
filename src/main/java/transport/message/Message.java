/*
 * Shared constants and the debug-string method inherited by every message type; the constants form
 * separate code groups: content types, processing states and retry states.
 */
package transport.message;

/**
 * <p>Title: ASP</p>
 *
 * <p>
 * 定义消息对象最高级别的接口，所有服务的消息都是扩展此接口
 * </p>
 *
 */
public interface Message extends java.io.Serializable {
   /**短信息*/
   public final static int TEXT = 0x0;
   /**二进制短信息*/
   public final static int BINARY = 0x1;
   /**闪信*/
   public final static int FLASH = 0x2;
   /**Blink*/
   public final static int BLINK = 0x4;
   /**WapPush*/
   public final static int WAP_PUSH = 0x8;
   /**声音短信*/
   public final static int SMART_RING = 0x10;
   public final static int EMS_RING = 0x20;
   /**图片短信*/
   public final static int SMART_PIC = 0x40;
   public final static int EMS_PIC = 0x80;
   /**
    * Every type constant from BINARY to SMART_LOGO is a distinct single bit, so a value can be
    * tested with a mask; TEXT is 0 and so has no bit of its own.
    */
   public final static int SMART_LOGO = 0x100;

   /**没有处理*/
   public final static int UNPROCESS = 0x0;
   /**消息错误*/
   public final static int MSG_ERROR = 0x1;
   /**处理成功*/
   public final static int PROCESS_SUCESS = 0x2;
   /**处理失败*/
   public final static int PROCESS_FAILURE = 0x3;
   /**内部请求*/
   public final static int INTERNAL_REQUEST = 0x4;

   /**
    * The retry states start at 0x10, the same value as SMART_RING, and UNPROCESS equals TEXT, so a
    * code only has a meaning together with the field it is read from.
    */
   public final static int RETRY_NORMAL = 0x10;
   public final static int RETRY_LAST = 0x11;
   public final static int RETRY_SUCESS = 0x13;
   public final static int RETRY_FAILURE = 0x14;
   public final static int RETRYING = 0x15;
   
   /**
    * 得到系统Debug时需要的字符串
    * @return String
    */
   public String debugString();
}
