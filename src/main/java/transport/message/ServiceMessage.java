package transport.message;

/**
 * <p>Title: ASP</p>
 * 
 * <p>
 * 短消息服务接口
 * </p>
 * 
 */
public interface ServiceMessage extends RouteableMessage {
	/**
	 * 返回源消息与目的消息的会话Id。
	 * 
	 * @return String
	 */
	public String getSessionId();

	/**
	 * 设置源消息与目的消息的会话Id
	 * 
	 * @param sessionId
	 *            String
	 */
	public void setSessionId(String sessionId);

	/**
	 * 返回该消息的提供者
	 * 
	 * @return String
	 */
	public String getProvider();

	/**
	 * 如果是厂家模拟的消息，该值为发送消息的连接Id
	 * 
	 * @param provider
	 *            String
	 */
	public void setProvider(String provider);

	/**
	 * 如果是用户发送的消息，该值为由那个网关收到的该消息
	 * 
	 * @return String
	 */
	public String getGateway();

	/**
	 * 如果是用户发送的消息，该值为由那个网关收到的该消息
	 * 
	 * @param gateway
	 *            String
	 */
	public void setGateway(String gateway);

	/**
	 * 返回消息的发送地址
	 * 
	 * @return String
	 */
	public String getSender();

	/**
	 * 设置消息的发送地址
	 * 
	 * @param sender
	 *            String
	 */
	public void setSender(String sender);

	/**
	 * 返回消息的接收地址
	 * 
	 * @return String
	 */
	public String getReceiver();

	/**
	 * 设置消息的接收地址
	 * 
	 * @param receiver
	 *            java.lang.String
	 */
	public void setReceiver(String receiver);
	/**
	 * 返回该消息属于那条业务
	 * @return String
	 */
	public String getServiceId();

	/**
	 * 设置该消息属于那条业务
	 * @param serviceId String
	 */
	public void setServiceId(String serviceId);
	
	public String getVaspId();

	public void setVaspId(String vaspId);

	/**
	 * 获得一个指定字段的值
	 */
	@Override
	public Object get(String key);

	/**
	 * 设置一个指定字段的值
	 */
	public void set(String key, Object value);

	/**
	 * 获得所有的字段名，array里面是key
	 */
	public String[] attributes();

}
