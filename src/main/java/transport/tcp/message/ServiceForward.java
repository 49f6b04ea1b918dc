/*
 * Carries content forwarded from an original service (orgService) to a target service, together
 * with provider, gateway, sender and receiver, in a 269-byte frame (1+30+30+10+10+14+14+160). The
 * byte[] constructor decodes such a frame and toBytes produces it. Both constructors also record
 * the fields under string keys through put.
 */
package transport.tcp.message;

import transport.tcp.AdvanceByteBuffer;

public class ServiceForward extends AbServiceMessage
{
  protected String orgService;
  private String content;

  public ServiceForward(String id,
                        String gid,
                        String osid,
                        String tsid,
                        String sder,
                        String rder,
                        String content)
  {
    super(FRW_SERVICE,1+30+30+10+10+14+14+160);
    type = FRW_SERVICE;
    provider = id;
    gateway = gid;
    orgService = osid;
    serviceId = tsid;
    sender = sder;
    receiver = rder;
    this.content = content;

    put("Name","SubmitResponse");
    put("OrgServiceId",orgService);
    put("ServiceId",serviceId);
    put("Sender",sender);
    put("Receiver",receiver);
    put("Content",content);
  }

  public ServiceForward(byte[] data) throws Exception
  {
    super(FRW_SERVICE,1+30+30+10+10+14+14+160);
    AdvanceByteBuffer bb = new AdvanceByteBuffer(data);
    // Pops run in reverse of toBytes: content (160) first, then receiver, sender, serviceId,
    // orgService, gateway and provider, with the type byte last.
    content = bb.popCString(160);
    receiver = bb.popCString(14);
    sender = bb.popCString(14);
    serviceId = bb.popCString(10);
    orgService = bb.popCString(10);
    gateway = bb.popCString(30);
    provider = bb.popCString(30);
    type = bb.popByte();

    put("Name","SubmitResponse");
    put("OrgServiceId",orgService);
    put("ServiceId",serviceId);
    put("Sender",sender);
    put("Receiver",receiver);
    put("Content",content);
  }

  public byte[] toBytes() throws Exception
  {
    AdvanceByteBuffer bb = new AdvanceByteBuffer();
    // The order is type, provider, gateway, orgService, serviceId, sender, receiver, content. The
    // widths of 30, 30, 10, 10, 14, 14 and 160 must match the pops above.
    bb.appendByte(type);
    bb.appendCString(provider,30);
    bb.appendCString(gateway,30);
    bb.appendCString(orgService,10);
    bb.appendCString(serviceId,10);
    bb.appendCString(sender,14);
    bb.appendCString(receiver,14);
    // Content takes the final 160-byte field, which matches the 160 counted in the length.
    bb.appendCString(content,160);
    return bb.array();
  }

  public String getContent() { return content; }
  public void setContent(String content) { this.content = content; }

  public String getOrgService() { return orgService; }
  public void setOrgService(String service) { orgService = service; }

  public String debugString()
  {
    return "ServiceForward "+
      orgService+
      "->"+
      serviceId+
      " (Sender="+sender+
      ", Receiver="+receiver+
      ", Content="+content+
      ")";
  }
}
