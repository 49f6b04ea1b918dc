/*
 * Asks to unbind a service id, encoded as the type byte plus a 10-byte id, 11 bytes in all. The
 * TcpTransport passed in is only kept for getTransport and is not part of the frame.
 */
package transport.tcp.message;

import transport.tcp.AdvanceByteBuffer;
import transport.tcp.TcpTransport;

public class UnBoundRequest extends TcpMessage
{
  protected String id;
  protected TcpTransport transport;
  public UnBoundRequest(String serviceId, TcpTransport tcpTransport)
  {
    super(REQ_UNBOUND,11);
    id = serviceId;
    transport = tcpTransport;
  }

  public byte[] toBytes() throws Exception
  {
    AdvanceByteBuffer bb = new AdvanceByteBuffer();
    bb.appendByte(type);
    bb.appendCString(id,10);
    return bb.array();
  }

  public String getId() { return id; }
  public void setId(String serviceId) { id = serviceId; }

  public String debugString()
  {
    return "UnBoundRequest (Id="+id+")";
  }

  public TcpTransport getTransport() { return transport; }
}
