/*
 * Serves as the base for every frame type here. It holds the one-byte type code and the expected
 * encoded length, leaves encoding to each subclass's toBytes, and makes toString return
 * debugString.
 */
package transport.tcp.message;

import transport.message.Message;

public abstract class TcpMessage implements Message
{
  /**
   * Type codes 0 to 8 are stored as the single type byte that the subclasses write first.
   */
  public static final int HEARTBEAT = 0;
  public static final int REQ_BOUND = 1;
  public static final int RES_BOUND = 2;
  public static final int REQ_UNBOUND = 3;
  public static final int REQ_SERVICE = 4;
  public static final int RES_SERVICE = 5;
  public static final int FRW_SERVICE = 6;
  public static final int DLV_REPORT = 7;
  public static final int SBM_RESPONSE = 8;

  /**
   * Result codes for a bind reply, where 0 means success.
   */
  public static final int BOUND_SUCESS = 0;
  public static final int BOUND_ERROR_NOSERVICE = 1;
  public static final int BOUND_ERROR_ALREADY_BOUND = 2;
  public static final int BOUND_ERROR_INVALID_ACCOUNT = 3;
  public static final int BOUND_ERROR_SERVCER_ERROR = 4;

  protected byte type;
  /**
   * This is the encoded size in bytes passed in by the subclass. ServiceResponse adds its body
   * length to it after decoding.
   */
  protected int length;

  public TcpMessage()
  {
  }

  public TcpMessage(int type, int length)
  {
    // The code is narrowed to a byte, so values above 127 would be stored as negative.
    this.type = (byte)type;
    this.length = length;
  }

  public abstract byte[] toBytes() throws Exception;

  public int length() { return length; }
  public void setLength(int length) { this.length = length; }

  public byte getType() { return type; }
  public void setType(byte type) { this.type = type; }

  public String toString()
  {
    return debugString();
  }
}
