/*
 * Builds transport messages: createMessage decodes a body by its first byte, and the other
 * factories build outgoing bind, unbind, request and response messages. Each createResponse
 * variant takes a fresh id from the static nMsgId counter through increaseMsg before building its
 * ServiceResponse. The three request-based createResponse overloads lead into the four-argument
 * one, which copies the request's routing fields.
 */
package transport.tcp;

import transport.message.Message;
import transport.message.Response;
import transport.tcp.message.BoundRequest;
import transport.tcp.message.BoundResponse;
import transport.tcp.message.DeliverReport;
import transport.tcp.message.HeartBeat;
import transport.tcp.message.ServiceForward;
import transport.tcp.message.ServiceRequest;
import transport.tcp.message.ServiceResponse;
import transport.tcp.message.SubmitResponse;
import transport.tcp.message.TcpMessage;
import transport.tcp.message.UnBoundRequest;

public class TcpMessageFactory {

	/**
	 * Holds the last issued response id and is shared by all callers; it starts at 0, so the first
	 * response gets "1".
	 */
	private static int nMsgId;

	public TcpMessageFactory() {
	}

	public static TcpMessage createMessage(byte[] b) throws Exception {
		TcpMessage msg = null;
		byte nType = b[0];
		switch (nType) {
		case TcpMessage.HEARTBEAT:
			msg = new HeartBeat();
			break;
		case TcpMessage.REQ_BOUND:
			msg = new BoundRequest(b);
			break;
		case TcpMessage.RES_BOUND:
			msg = new BoundResponse(b);
			break;
		case TcpMessage.REQ_SERVICE:
			msg = new ServiceRequest(b);
			break;
		case TcpMessage.RES_SERVICE:
			msg = new ServiceResponse(b);
			break;
		case TcpMessage.FRW_SERVICE:
			msg = new ServiceForward(b);
			break;
		case TcpMessage.DLV_REPORT:
			msg = new DeliverReport(b);
			break;
		case TcpMessage.SBM_RESPONSE:
			msg = new SubmitResponse(b);
			break;
		default:
			break;
		}
		return msg;
	}

	public static BoundRequest createRegister(String serviceId, String username,
			String password) {
		return new BoundRequest(serviceId, username, password);
	}

	public static UnBoundRequest createUnRegister(String serviceId) {
		// Built with a null second argument, unlike the UnBoundRequest the transport creates on
		// disconnect, which passes itself.
		return new UnBoundRequest(serviceId, null);
	}

	public static ServiceRequest createRequest(String gateway,
			String serviceId, String sender, String receiver, String content) {
		return new ServiceRequest(null, gateway, "-1",
				serviceId, sender, receiver, content);
	}

	
	/**
	 * The String variant encodes with the platform default charset and sends dataType TEXT, while
	 * the byte[] variant sends dataType BINARY.
	 */
	public static Response createResponse(ServiceRequest request, String data,int retn) {
		return createResponse(request,data.getBytes(),retn,Message.TEXT);
	}

	public static Response createResponse(ServiceRequest request, byte[] data,int retn) {
		return createResponse(request,data,retn,Message.BINARY);
	}

	public static Response createResponse(ServiceRequest request, byte[] data,int retn, int dataType) {
		increaseMsg();
		String msgId = nMsgId + "";

		String supplyId = request.getProvider();
		String gatewayId = request.getGateway();
		String sessionId = request.getSessionId();
		String serviceId = request.getServiceId();
		// Sender and receiver are swapped so the response goes back to whoever sent the request.
		String sender = request.getReceiver();
		String receiver = request.getSender();

		// A null payload is marked with length -1.
		int contentLength = (data==null)?-1:data.length;
		
		return new ServiceResponse(supplyId, gatewayId, msgId, sessionId,
				serviceId, sender, receiver, dataType, contentLength, data,retn);
	}

	public static Response createResponse(String supplyId, String gatewayId,
			String serviceId, String sender, String receiver, String content) {
		if (content == null) {
			content = "";
		}
		increaseMsg();
		String msgId = nMsgId + "";
		// No request is available here to copy a session from, so the session is "-1".
		String sessionId = "-1";
		int contentType = Message.TEXT;
		int contentLength = content.length();
		int retn=2;
		return new ServiceResponse(supplyId, gatewayId, msgId, sessionId,
				serviceId, sender, receiver, contentType, contentLength,
				content.getBytes(),retn);
	}

	private static void increaseMsg() {
		nMsgId++;
		// Once the counter reaches Integer.MAX_VALUE it resets at once, so that id is never issued
		// and the id after "2147483646" is "0".
		if (nMsgId == Integer.MAX_VALUE)
			nMsgId = 0;
	}
}
