package filter;

import transport.message.ServiceMessage;

import vasp.Module;

/**
 * <p>
 * Title: 内容过滤模块
 * </p>
 * <p>
 * Description: 该模块主要用于对消息报文进行过滤
 * </p>
 */
public interface ServiceFilter extends Module {
	/**
	 * 对消息报文经行过滤
	 * 
	 * @param message
	 *            待过滤的消息报文
	 * @return 过滤结果
	 */
	public String filter(ServiceMessage message);

	/**
	 * ServiceFilterImpl stops at and returns any result other than OK, null included.
	 */
	public static final String OK = "Ok";

	public static final String IGNORE = "Ignore";

	public String getInfor();

	public String getName();
}
