/*
 * Base for SOAP endpoints served as POST handlers by the embedded HTTP server. onHandlePost
 * rebuilds the request text from the POST parameters, parses it as a SOAP envelope, reads Username
 * and Password from the first header element, and checks them when an authenticator is set. The
 * first body element's name becomes the method and its children become lowercase-keyed parameters,
 * plus the caller's IP under remote-address; the subclass's handle() then fills in the response.
 * setReceiverQueue stores the queue for subclasses to use.
 */
package transport.soap;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;

import javax.xml.soap.SOAPException;

import net.homeip.donaldm.httpdbase4j.HttpResponse;
import net.homeip.donaldm.httpdbase4j.Postable;
import net.homeip.donaldm.httpdbase4j.Request;

import org.apache.axis.AxisFault;
import org.apache.axis.Message;
import org.apache.axis.message.MessageElement;
import org.apache.axis.message.SOAPBody;
import org.apache.axis.message.SOAPBodyElement;
import org.apache.axis.message.SOAPEnvelope;
import org.apache.axis.message.SOAPHeader;
import org.apache.axis.message.SOAPHeaderElement;
import org.apache.log4j.Logger;

import utils.AgentMX;
import utils.Queue;

import vasp.Authenticator;

public abstract class WsHandler extends AgentMX implements Postable {
    protected Authenticator authen;
    protected String name;
    protected Logger logger;
    protected Queue queue;

    public WsHandler(String name) {
        this.name = name;
        // The logger is named after the constructor argument; setName later changes neither the
        // logger nor the name a server already registered the handler under.
        logger = Logger.getLogger(name);
    }

    public void setReceiverQueue(Queue queue) {
        this.queue = queue;
    }

    @Override
    public Object onHandlePost(long id, HttpExchange ex, Request request, HttpResponse response, File dir, Object... extraParameters) {

        String soapAction = ex.getRequestHeaders().getFirst("Soapaction");

        Headers postParameters = request.getPOSTParameters();
        StringBuffer content = new StringBuffer();
        Iterator i = postParameters.keySet().iterator();
        while (i.hasNext()) {
            String key = (String) i.next();
            // Each parameter is written as its key, then =", then its first value, with no
            // separator between parameters; this text is what the SOAP parser reads.
            content.append(key).append("=\"").append(postParameters.getFirst(key));
        }
        logger.debug("receiver action:" + soapAction);
        // The password is masked so it never reaches logs.
        String logContent = content.toString().replaceAll("(<(\\w+:)?Password>)[^<]*", "$1***");
        // For example <ns:Password>abc</ns:Password> is logged as <ns:Password>***</ns:Password>;
        // the masked text is also what the error logs below print.
        logger.debug(logContent);

        try {
            Message message = new Message(content.toString());
            SOAPEnvelope envelope = message.getSOAPEnvelope();
            SOAPHeader soapHeader = (SOAPHeader) envelope.getHeader();
            SOAPHeaderElement soapHdEle = (SOAPHeaderElement) soapHeader.getFirstChild();

            String ename, evalue;
            String username = null;
            String password = null;
            // Only the children of the first header element are scanned; with no header element
            // both credentials stay null and are passed to the authenticator that way.
            if (soapHdEle != null) {
                i = soapHdEle.getChildElements();
                while (i != null && i.hasNext()) {
                    MessageElement element = (MessageElement) i.next();
                    ename = element.getName();
                    evalue = element.getValue();
                    if ("Username".equals(ename)) {
                        username = evalue;
                    }
                    if ("Password".equals(ename)) {
                        password = evalue;
                    }
                }
            }
            // With no authenticator set, every request is handled. A failed check replies with a
            // plain-text message and handle() is not called.
            if (authen != null) {
                if (!authen.authen(username, password, "soap")) {
                    logger.info("can't authen web service uri =" + request.getPath() + " with user=" + username);
                    response.setMimeType("text/plain");
                    response.setBody("username or password is invalid");
                    return response;
                }
            }

            SOAPBody body = (SOAPBody) envelope.getBody();
            SOAPBodyElement soapMsg = (SOAPBodyElement) body.getFirstChild();
            String soapMethod = soapMsg.getName();

            Properties params = new Properties();
            i = soapMsg.getChildElements();
            while (i.hasNext()) {
                MessageElement element = (MessageElement) i.next();
                // Keys are lowercased with the default locale, so handle() must look them up in
                // lowercase; a repeated element name keeps the last value.
                ename = element.getName().toLowerCase(Locale.getDefault());
                evalue = element.getValue();
                params.put(ename, evalue);
            }

            logger.debug("handle: " + soapMethod + "    param: " + params.toString());
            // Put after the body elements, so it replaces any element also named remote-address.
            params.put("remote-address", ex.getRemoteAddress().getAddress().getHostAddress());
            handle(soapMethod, params, response);
        } catch (AxisFault e) {
            logger.error("receiver soap message error:" + e.getMessage());
            logger.error("error content:" + logContent);
            response.setMimeType("text/html");
            response.setBody("Intenal Server Error");
        } catch (SOAPException e) {
            logger.error("receiver soap message error:" + e.getMessage());
            logger.error("error content:" + logContent);
            response.setMimeType("text/html");
            response.setBody("Intenal Server Error");
        } catch (Throwable t) {
            logger.error("receiver soap message error:" + t.getMessage());
            logger.error("error content:" + logContent);
            response.setMimeType("text/html");
            response.setBody("Intenal Server Error");
        }
        return response;
    }

    @Override
    public void destroy() {
    }

    public void setAuthen(Authenticator authen) {
        this.authen = authen;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Implementations read params and write the reply into response, which onHandlePost then
     * returns.
     */
    abstract protected void handle(String method, Properties params, HttpResponse response);
}
