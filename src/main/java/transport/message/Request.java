package transport.message;

/**
 * <p>
 * Title: ASP
 * </p>
 * 
 * <p>
 * 从Vasp发送出的消息
 * </p>
 * 
 */
public interface Request extends ServiceMessage {
	/**
	 * 返回消息内容
	 * 
	 * @return String
	 */
	public String getContent();
	
	/**
	 * 根据Request对象创建Response对象，并将该对象的指定参数复制到新对象里
	 * @param fault 错误原因
	 * @return Response
	 */
	public Response createFault(String fault);
	
	/**
	 * 根据Request对象创建Response对象，并将该对象的指定参数复制到新对象里
	 * @param content 发送内容
	 * @return Response
	 */
	public Response createResponse(String content);
	
	/**
	 * 根据Request对象创建Response对象，并将该对象的指定参数复制到新对象里
	 * @param bin 发送二进制数据
	 * @return Response
	 */
	public Response createResponse(byte[] bin);

	/**
	 * 得到消息的处理状态
	 * 
	 * @return int
	 */
	public int getStatus();

	/**
	 * 设置消息的处理状态
	 * 
	 * @param status
	 *            int
	 */
	public void setStatus(int status);
	/**
	 * 得到消息的时间
	 * @return long
	 */
	public long getTime();
}
