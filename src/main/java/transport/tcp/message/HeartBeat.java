/*
 * A keep-alive message whose entire encoded form is the single HEARTBEAT type byte.
 */
package transport.tcp.message;

public class HeartBeat extends TcpMessage
{
  public HeartBeat()
  {
    super(HEARTBEAT,1);
  }

  public byte[] toBytes()
  {
    return new byte[]{type};
  }

  public String debugString()
  {
    return "HeartBeat";
  }
}
