/*
 * Carries an int status for a message id, with provider, gateway, service id, sender and receiver,
 * in a 113-byte frame (1+30+30+10+10+14+14+4). The byte[] constructor decodes such a frame and
 * toBytes produces it. Both constructors mirror the fields under string keys through put.
 */
package transport.tcp.message;

import transport.tcp.AdvanceByteBuffer;

public class SubmitResponse extends AbServiceMessage
{
  private int status;

  public SubmitResponse(String id,
                        String gid,
                        String mid,
                        String sid,
                        String tsid,
                        String sder,
                        String rder,
                        int status)
  {
    // sid is kept as sessionId and tsid as serviceId. Only serviceId is encoded; sessionId goes
    // into the map alone.
    super(SBM_RESPONSE,1+30+30+10+10+14+14+4);

    provider = id;
    gateway = gid;
    messageId = mid;
    sessionId = sid;
    serviceId = tsid;
    sender = sder;
    receiver = rder;
    this.status = status;

    put("Name","SubmitResponse");
    put("MessageId",messageId);
    put("SessionId",sessionId);
    put("ServiceId",serviceId);
    put("Sender",sender);
    put("Receiver",receiver);
    put("Status",status);
  }

  public SubmitResponse(byte[] data) throws Exception
  {
    super(SBM_RESPONSE,1+30+30+10+10+14+14+4);
    AdvanceByteBuffer bb = new AdvanceByteBuffer(data);
    // Pops run in reverse of toBytes: status (4) first, then receiver, sender, serviceId,
    // messageId, gateway and provider, with the type byte last.
    status = bb.popInt();
    receiver = bb.popCString(14);
    sender = bb.popCString(14);
    serviceId = bb.popCString(10);
    messageId = bb.popCString(10);
    gateway = bb.popCString(30);
    provider = bb.popCString(30);
    type = bb.popByte();

    put("Name","SubmitResponse");
    put("MessageId",messageId);
    put("SessionId",sessionId);
    put("ServiceId",serviceId);
    put("Sender",sender);
    put("Receiver",receiver);
    put("Status",status);
  }

  public byte[] toBytes() throws Exception
  {
    AdvanceByteBuffer bb = new AdvanceByteBuffer();
    // The layout is type(1), provider(30), gateway(30), messageId(10), serviceId(10), sender(14),
    // receiver(14), status(4).
    bb.appendByte(type);
    bb.appendCString(provider,30);
    bb.appendCString(gateway,30);
    bb.appendCString(messageId,10);
    bb.appendCString(serviceId,10);
    bb.appendCString(sender,14);
    bb.appendCString(receiver,14);
    bb.appendInt(status);
    return bb.array();
  }

  public int getStatus() { return status; }
  public void setStatus(int status) { this.status = status; }

  public String debugString()
  {
    // The text leaves out provider, gateway and sessionId.
    return "SubmitResponse "+sender+
      "->"+receiver+
      " (MessageId="+messageId+
      ",ServiceId="+serviceId+
      ",Status="+status+
      ")";
  }
}
