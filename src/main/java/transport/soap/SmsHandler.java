/*
 * Checks run in a fixed order: the method name first, then the parameters in PARAMS order, so only
 * the first missing one is reported. Success and both rejections pass through the same envelope
 * builder, so every answer has the same SOAP wrapper.
 */
package transport.soap;

import java.util.Properties;

import net.homeip.donaldm.httpdbase4j.HttpResponse;

import transport.message.Response;
import transport.tcp.TcpMessageFactory;

/**
 * Takes the VASPs' message submissions on /sms: the method sendSms with the parameters sender,
 * receiver, serviceid and content puts one Response on the receiver queue and answers its message
 * id; another method or a missing parameter is answered with a SOAP fault.
 */
public class SmsHandler extends WsHandler {

    public static final String METHOD = "sendSms";
    public static final String[] PARAMS = {"sender", "receiver", "serviceid", "content"};

    public SmsHandler() {
        super("sms");
    }

    @Override
    protected void handle(String method, Properties params, HttpResponse response) {
        // Set before any branch, so fault bodies are typed text/xml as well.
        response.setMimeType("text/xml");
        if (!METHOD.equals(method)) {
            response.setBody(fault("unknown method " + method));
            return;
        }
        for (String param : PARAMS) {
            // Only an absent key fails here; a parameter sent with an empty value passes.
            if (params.getProperty(param) == null) {
                response.setBody(fault("missing parameter " + param));
                return;
            }
        }
        // The first two arguments are passed empty; the message id returned to the caller is
        // whatever this Response carries.
        Response sms = TcpMessageFactory.createResponse("", "", params.getProperty("serviceid"),
            params.getProperty("sender"), params.getProperty("receiver"), params.getProperty("content"));
        // remote-address is not in PARAMS and is only logged; when absent, getProperty gives null
        // and the log shows "null".
        logger.info("queued from " + params.getProperty("remote-address") + ": " + sms.debugString());
        queue.enqueue(sms);
        response.setBody(envelope("<" + METHOD + "Response><result>0</result><messageid>"
            + sms.getMessageId() + "</messageid></" + METHOD + "Response>"));
    }

    private String fault(String text) {
        logger.info(text);
        return envelope("<soapenv:Fault><faultcode>soapenv:Client</faultcode><faultstring>" + text
            + "</faultstring></soapenv:Fault>");
    }

    private String envelope(String body) {
        StringBuffer buf = new StringBuffer();
        buf.append("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">");
        buf.append("<soapenv:Body>").append(body).append("</soapenv:Body></soapenv:Envelope>");
        return buf.toString();
    }

    @Override
    public String getInfor() {
        return "WsHandler=" + name;
    }
}
