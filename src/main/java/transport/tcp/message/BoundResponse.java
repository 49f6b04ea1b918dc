/*
 * Carries the reply to a bind as a 15-byte frame: one type byte, a 10-byte service id and a 4-byte
 * int result code.
 */
package transport.tcp.message;

import transport.tcp.AdvanceByteBuffer;

public class BoundResponse extends TcpMessage
{
  protected int retn;
  protected String serviceId;

  public BoundResponse(String id, int ret)
  {
    super(RES_BOUND,4+10+1);
    type = RES_BOUND;
    serviceId = id;
    retn = ret;
  }

  public BoundResponse(byte[] data) throws Exception
  {
    super(RES_BOUND,4+10+1);
    // Popped in the reverse of toBytes order. Decoding errors reach the caller.
    AdvanceByteBuffer bb = new AdvanceByteBuffer(data);
    retn = bb.popInt();
    serviceId = bb.popCString(10);
    type = bb.popByte();
  }

  /**
   * Writes type, serviceId, retn in that order, so the byte[] constructor's pops (retn, serviceId,
   * type) must stay in reverse. An append failure is printed and rethrown.
   */
  public byte[] toBytes() throws Exception
  {
    AdvanceByteBuffer bb = new AdvanceByteBuffer();
    try
    {
      bb.appendByte(type);
      bb.appendCString(serviceId,10);
      bb.appendInt(retn);
    }
    catch(Exception ex)
    {
      ex.printStackTrace();
      throw ex;
    }
    return bb.array();
  }

  public int getRetn() { return retn; }
  public void setRetn(int error) { retn = error; }

  public String getServiceId() { return serviceId; }
  public void setServiceId(String id) { serviceId = id; }

  public String debugString()
  {
    return "BoundResponse (ServiceId="+serviceId+", Return="+retn+")";
  }
}
