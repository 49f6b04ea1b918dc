/*
 * Carries a bind request made of a service id, a user name and a password, and converts it to and
 * from a 31-byte frame: one type byte followed by three 10-byte C-string fields. The byte[]
 * constructor decodes a received frame, and toBytes writes the fields in the order that decoder
 * expects.
 */
package transport.tcp.message;

import transport.tcp.AdvanceByteBuffer;

public class BoundRequest extends TcpMessage
{
  protected String serviceId;
  protected String username;
  protected String password;

  public BoundRequest(String id, String user, String pwd)
  {
    super(REQ_BOUND,1+10+10+10);
    serviceId = id;
    username = user;
    password = pwd;
  }

  public BoundRequest(byte[] data) throws Exception
  {
    super(REQ_BOUND,1+10+10+10);
    try
    {
      // Fields are popped in the reverse of the order toBytes appends them, so the two lists must
      // stay mirrored. A failing pop is printed and reaches the caller.
      AdvanceByteBuffer bb = new AdvanceByteBuffer(data);
      password = bb.popCString(10);
      username = bb.popCString(10);
      serviceId = bb.popCString(10);
      type = bb.popByte();
    }
    catch(Exception ex)
    {
      ex.printStackTrace();
      throw ex;
    }
  }

  public byte[] toBytes() throws Exception
  {
    AdvanceByteBuffer bb = new AdvanceByteBuffer();
    try
    {
      // The write order is type, serviceId, username, password, the mirror of the pops in the
      // byte[] constructor. An append failure is printed and rethrown.
      bb.appendByte(type);
      bb.appendCString(serviceId,10);
      bb.appendCString(username,10);
      bb.appendCString(password,10);
    }
    catch(Exception ex)
    {
      ex.printStackTrace();
      throw ex;
    }
    return bb.array();
  }

  public String getPassword() { return password; }
  public void setPassword(String pwd) { password = pwd; }

  public String getServiceId() { return serviceId; }
  public void setServiceId(String id) { serviceId = id; }

  public String getUsername() { return username; }
  public void setUsername(String user) { username = user; }

  public String debugString()
  {
    // The password is masked so that logging this message does not show it.
    return "BoundRequest ("+
      "ServiceId="+serviceId+
      ", Username="+username+
      ", Password=***"+
      ")";
  }
}
