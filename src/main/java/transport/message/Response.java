package transport.message;

/**
 * <p>Title: ASP</p>
 *
 * <p>
 * 发送到Vasp的消息对象，该对象只要有目的地址、源地址、事务id号和源消息关联id。
 * </p>
 *
 */
public interface Response extends ServiceMessage{
   /**
    * 返回消息Id
    *
    * @return String
    */
   public String getMessageId();
   /**
    * 设置消息Id
    *
    * @param msgID String
    */
   public void setMessageId(String msgID);
   /**
    * 返回包含的内容
    * @return Object
    */
   public Object getContent();

   public int getRtn();

   public void setRtn(int rtn);
   /**
    * 得到消息的类型
    *
    * @return int
    */
   public int getContentType();
   
   /**
    * 得到Response对象的长度，以字节为单位
    * @return int
    */
   public int getContentLength();
   
   public int getSumMT();
   /**
    * 得到消息的处理状态
    *
    * @return int
    */
   public int getStatus();

   /**
    * 设置消息的处理状态
    *
    * @param status int
    */
   public void setStatus(int status);
   /**
    * 得到消息的时间
    * @return long
    */
   public long getTime();
}
