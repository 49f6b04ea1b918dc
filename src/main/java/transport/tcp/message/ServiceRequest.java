/*
 * Models a service request with session and service ids, sender, receiver and a 320-byte content
 * field, plus a status word and a local time stamp. It decodes from or encodes to a 449-byte frame
 * (1+30+30+10+30+14+14+320), derives a Command from the content through VaspUtils, and mirrors its
 * fields under string keys. createResponse and createFault build the ServiceResponse that answers
 * it. That response is addressed back to the sender and stamped with an id from a counter shared
 * by all requests.
 */
package transport.tcp.message;

import java.util.Date;

import transport.message.Request;
import transport.message.Response;
import transport.tcp.AdvanceByteBuffer;

import vasp.Command;
import vasp.utils.VaspUtils;

public class ServiceRequest extends AbServiceMessage implements Request
{
  protected Command command;
  protected String content;
  protected int status;
  protected long time;

  /**
   * This is the last id handed out by getMsgId. It is static, so every ServiceRequest draws from
   * the same sequence.
   */
  private static int msgId;

  public ServiceRequest()
  {
  }

  public ServiceRequest(String id, String gid, String sid, String tsid, String sder, String rder, String content)
  {
    super(REQ_SERVICE,1+30+30+10+30+14+14+320);
    type = REQ_SERVICE;
    provider = id;
    gateway = gid;
    sessionId = sid;
    serviceId = tsid;
    sender = sder;
    receiver = rder;
    this.content = content!=null ? content : "";
    // Status starts at 0, so the RETRY_NORMAL bit tested in debugString is clear.
    status = 0;
    // This is the local creation time in milliseconds, stored under MoTime.
    time = System.currentTimeMillis();
    command = VaspUtils.getCommand(content, 2);

    put("Name","ServiceRequest");
    put("SessionId",sessionId);
    put("ServiceId",serviceId);
    put("Sender",sender);
    put("Receiver",receiver);
    put("Content",content);
    put("Error",status);
    put("MoTime",time);
  }

  public ServiceRequest(byte[] data) throws Exception
  {
    super(REQ_SERVICE,1+30+30+10+30+14+14+320);
    AdvanceByteBuffer bb = new AdvanceByteBuffer(data);
    // Pops run in reverse of toBytes: content (320) first and the type byte last. serviceId is 30
    // bytes wide and sessionId is 10. Status is not in the frame, so it stays 0, and time is the
    // moment of decoding, not a value read from the frame.
    content = bb.popCString(320);
    receiver = bb.popCString(14);
    sender = bb.popCString(14);
    serviceId = bb.popCString(30);
    sessionId = bb.popCString(10);
    gateway = bb.popCString(30);
    provider = bb.popCString(30);
    type = bb.popByte();
    time = System.currentTimeMillis();
    command = VaspUtils.getCommand(content,2);

    put("Name","ServiceRequest");
    put("SessionId",sessionId);
    put("ServiceId",serviceId);
    put("Sender",sender);
    put("Receiver",receiver);
    put("Content",content);
    put("Error",status);
    put("MoTime",time);
  }

  public byte[] toBytes() throws Exception
  {
    AdvanceByteBuffer bb = new AdvanceByteBuffer();
    // The layout is type(1), provider(30), gateway(30), sessionId(10), serviceId(30), sender(14),
    // receiver(14), content(320).
    bb.appendByte(type);
    bb.appendCString(provider,30);
    bb.appendCString(gateway,30);
    bb.appendCString(sessionId,10);
    bb.appendCString(serviceId,30);
    bb.appendCString(sender,14);
    bb.appendCString(receiver,14);
    bb.appendCString(content,320);
    return bb.array();
  }

  public Command getCommand() { return this.command; }
  public void setCommand(Command c) { this.command = c; }

  public String getContent() { return this.content; }
  public void setContent(String c) { this.content = c; }

  public int getStatus() { return status; }
  public void setStatus(int e) { status = e; }

  public String debugString()
  {
    String str = "";
    // the RETRY_NORMAL bit marks a retried request
    if((status&RETRY_NORMAL)==RETRY_NORMAL) { str = "(Retry) "; }
    // The time is formatted by VaspUtils from the stored milliseconds.
    return str+
      "ServiceRequest "+
      sender+
      "->"+
      receiver+
      " (SessionId="+sessionId+
      ",ServiceId="+serviceId+
      ",VaspId="+getVaspId()+
      ",Msg="+content+
      ",Error="+status+
      ",Time="+VaspUtils.getFullTimeDesp(new Date(time))+
      ")";
  }

  /**
   * Replies swap sender and receiver so they go back to the originator, and each takes a fresh
   * message id. The last argument is 1 for a fault and 0 otherwise. String content uses content
   * type TEXT and the platform default charset.
   */
  public Response createFault(String message)
  {
    byte[] data = message!=null ? message.getBytes() : new byte[]{};
    return new ServiceResponse(provider,gateway,getMsgId(),sessionId,serviceId,receiver,sender,TEXT,data.length,data,1);
  }

  public Response createResponse(String message)
  {
    byte[] data = message!=null ? message.getBytes() : new byte[]{};
    return new ServiceResponse(provider,gateway,getMsgId(),sessionId,serviceId,receiver,sender,TEXT,data.length,data,0);
  }

  /**
   * Byte content is sent with content type BINARY. A null array becomes an empty one.
   */
  public Response createResponse(byte[] message)
  {
    if (message == null) message = new byte[0];
    return new ServiceResponse(provider,gateway,getMsgId(),sessionId,serviceId,receiver,sender,BINARY,message.length,message,0);
  }

  public long getTime() { return time; }
  public void setTime(long t) { time = t; }

  private static String getMsgId()
  {
    // Ids run "1", "2" and so on. When the counter reaches Integer.MAX_VALUE it is reset to 1 and
    // "1" is returned, so 2147483647 is never issued and an id has at most 10 digits.
    msgId++;
    if (msgId==Integer.MAX_VALUE) msgId=1;
    return ""+msgId;
  }
}
