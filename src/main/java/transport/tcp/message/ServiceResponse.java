/*
 * Models the reply to a service request with routing ids, a processing result (prcrtn), a separate
 * status word, a content type and a variable-length body. Its frame is a 151-byte fixed header
 * followed by contentLength body bytes, so length grows with the body. Both constructors fill the
 * fields, record them under string keys with put, and finally call computeMts to count the parts
 * the content will be split into. The IPSent string and the time can be set afterwards.
 */
package transport.tcp.message;

import transport.message.Response;
import transport.tcp.AdvanceByteBuffer;

public class ServiceResponse extends AbServiceMessage implements Response
{
  /**
   * The value is empty until setIPSent is called. debugString prints it.
   */
  private String strIPSent="";
  /**
   * Holds the part count from computeMts. computeMts starts from 0 and only adds to it, so it must
   * run once per object. setSumMT can overwrite the count.
   */
  int mts;
  protected int contentType;
  protected int contentLength;
  protected byte[] content;
  protected int prcrtn;
  protected int status;
  protected long time;

  public ServiceResponse(String id, String gid, String mid, String sid, String tsid, String sder, String rder, int c, int cl, byte[] content, int pr)
  {
    // The header is 151 bytes (1+30+30+10+10+30+14+14+4+4+4), and the body adds cl.
    super(RES_SERVICE,1+30+30+10+10+30+14+14+4+4+4+cl);
    provider = id;
    gateway = gid;
    messageId = mid;
    sessionId = sid;
    serviceId = tsid;
    sender = sder;
    receiver = rder;
    prcrtn = pr;
    status = 0;
    contentType = c;
    contentLength = cl;
    // The body is cl bytes long. A longer input is cut at cl and a shorter one is zero-padded, so
    // with cl 5 and 3 input bytes the last 2 bytes are 0. Null content gives cl zero bytes.
    this.content = new byte[cl];
    if(content!=null)
    {
      int dtlen = content.length<=cl?content.length:cl;
      System.arraycopy(content,0,this.content,0,dtlen);
    }
    time = System.currentTimeMillis();

    put("Name","ServiceResponse");
    put("MessageId",messageId);
    put("SessionId",sessionId);
    put("ServiceId",serviceId);
    put("Sender",sender);
    put("Receiver",receiver);
    put("Status",status);
    put("ContentLength",contentLength);
    put("ContentType",contentType);
    put("Content",content);
    put("Error",status);
    put("MtTime",time);

    computeMts();
  }

  public ServiceResponse(byte[] data) throws Exception
  {
    super(RES_SERVICE,1+30+30+10+10+30+14+14+4+4+4);
    AdvanceByteBuffer bb = new AdvanceByteBuffer(data);
    // Offset 147 holds the contentLength int, after type 1, provider 30, gateway 30, messageId 10,
    // sessionId 10, serviceId 30, sender 14, receiver 14, prcrtn 4 and contentType 4. Reading it
    // first tells the content pop how many bytes to take.
    contentLength = bb.getInt(147);
    // At this point length is still the 151-byte header. The declared body must therefore be
    // non-negative and fit in what follows the header; a 160-byte frame allows at most 9. This
    // exception reaches the caller.
    if (contentLength < 0 || contentLength > data.length - length)
    {
      throw new Exception("Invalid content length: "+contentLength);
    }
    // Failures after the length check are printed and not rethrown. The constructor goes on with
    // whatever fields were decoded before the failure.
    try
    {
      content = bb.popBytes(contentLength);
      contentLength = bb.popInt();

      // Adding the body makes length() return the full frame size.
      length += contentLength;
      contentType = bb.popInt();
      prcrtn = bb.popInt();
      status = 0;
      receiver = bb.popCString(14);
      sender = bb.popCString(14);
      serviceId = bb.popCString(30);
      sessionId = bb.popCString(10);
      messageId = bb.popCString(10);
      gateway = bb.popCString(30);
      provider = bb.popCString(30);
      type = bb.popByte();
    }
    catch(Exception ex)
    {
      ex.printStackTrace();
    }

    time = System.currentTimeMillis();

    put("Name","ServiceResponse");
    put("MessageId",messageId);
    put("SessionId",sessionId);
    put("ServiceId",serviceId);
    put("Sender",sender);
    put("Receiver",receiver);
    // In a decoded response, the Status and Error entries take prcrtn.
    put("Status",prcrtn);
    put("ContentLength",contentLength);
    put("ContentType",contentType);
    put("Content",content);
    put("Error",prcrtn);
    put("MtTime",time);

    computeMts();
  }

  public byte[] toBytes() throws Exception
  {
    AdvanceByteBuffer bb = new AdvanceByteBuffer();
    bb.appendByte(type);
    bb.appendCString(provider,30);
    bb.appendCString(gateway,30);
    bb.appendCString(messageId,10);
    bb.appendCString(sessionId,10);
    bb.appendCString(serviceId,30);
    bb.appendCString(sender,14);
    bb.appendCString(receiver,14);
    bb.appendInt(prcrtn);
    bb.appendInt(contentType);
    // contentLength is written right before the body, which keeps it at offset 147 for the
    // decoder.
    bb.appendInt(contentLength);
    bb.appendBytes(content);
    return bb.array();
  }

  public int getContentLength() { return contentLength; }
  public void setContentLength(int length) { contentLength = (short)length; }

  public byte[] getContent() { return content; }
  public void setContent(byte[] content) { this.content = content; contentLength = (content==null?0:content.length); }

  public int getStatus() { return status; }
  public void setStatus(int e) { status = e; }

  public int getRtn() { return prcrtn; }
  public void setRtn(int pr) { prcrtn = pr; }

  public int getContentType() { return contentType; }
  public void setContentType(byte type) { contentType = type; }

  public String debugString()
  {
    String str = "";
    // the RETRY_NORMAL bit marks a retried response
    if((status&RETRY_NORMAL)==RETRY_NORMAL) { str = "(Retry) "; }

    // BINARY content is shown as the word "binary". Any other type is decoded with the platform
    // default charset.
    String msgContent = contentType == BINARY ? "binary" : new String(content);
    return str+"ServiceResponse "+
      sender+
      "->"+
      receiver+
      " (MsgId="+messageId+
      ",SessionId="+sessionId+
      ",ServiceId="+serviceId+
      ",Return:"+prcrtn+
      ",ContentType="+contentType+
      ",ContentLength="+contentLength+
      ",Content="+msgContent+
      ",Error="+status+
      ",MtTime="+time+
      ",IPSent="+getIPSent()+")";
  }

  public void setTime(long mtTime) {
    this.time = mtTime;
  }

  public long getTime() {
    return this.time;
  }

  public int getSumMT() {
    return mts;
  }

  public void setSumMT(int mts) {
    this.mts=mts;
  }

  // Counts the short messages needed: text is split at 160 chars or at "\t", other content in 140-byte parts
  private void computeMts()
  {
    int s=0,e=1;
    // Text types TEXT and FLASH: 350 chars without separators give 160+160+30, so 3 parts. Empty
    // content gives 0.
    if (contentType==TEXT||contentType==FLASH)
    {
      String data = new String(content);
      while(e<=data.length())
      {
        // A part closes at the end of the text or after 160 characters since s. The e>s test skips
        // an empty part right after a separator, so text ending in a backslash-t pair counts 1
        // part, not 2.
        if(e>s&&(e==data.length()||e-s==160))
        {
          mts++;
          s=e;
        }
        else if(e<data.length()&&data.charAt(e)=='t'&&e>0&&data.charAt(e-1)=='\\')
        {
          mts++;
          s=e+1;
        }
        e++;
      }
    }
    else
    {
      while(s<content.length)
      {
        // Non-text content is cut into 140-byte slices. A 300-byte body gives 140, 140 and 20, so
        // 3 parts, and an empty body gives 0.
        e = s+140<content.length?s+140:content.length;
        mts++;
        s=e;
      }
    }
  }

  public String getIPSent() {
    return strIPSent;
  }

  public void setIPSent(String ipSent) {
    strIPSent=ipSent;
  }
}
