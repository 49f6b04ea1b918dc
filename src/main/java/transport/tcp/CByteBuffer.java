/*
 * Adds fixed-width, zero-padded ASCII C strings to the SMPP library's ByteBuffer. appendCString
 * writes length bytes, and removeCString removes length bytes and reads the zero-terminated string
 * from them.
 */
package transport.tcp;

import java.io.UnsupportedEncodingException;

import org.smpp.util.ByteBuffer;
import org.smpp.util.NotEnoughDataInByteBufferException;
import org.smpp.util.TerminatingZeroNotFoundException;

public class CByteBuffer extends ByteBuffer {
    public CByteBuffer() {
        super();
    }

    public CByteBuffer(final byte[] buffer) {
        super(buffer);
    }

    public String removeCString(final int length)
        throws NotEnoughDataInByteBufferException, 
        TerminatingZeroNotFoundException {
        final ByteBuffer buf = removeBytes(length);

        return buf.removeCString();
    }
    
    public void appendCString(String str,int length) throws UnsupportedEncodingException{
    	if(str==null) str = "";
		byte []b=str.getBytes(AdvanceByteBuffer.ASCII);
		if(b.length >= length){
			byte []newBuf = new byte[(length-1)];
			System.arraycopy(b, 0, newBuf, 0,length-1);
			appendBytes(newBuf);
			appendByte((byte)0x00);//giu' lai 1 byte de cho byte 0x00
		}
		else{
			// Shorter strings are padded with zeros up to length, so "ab" with length 4 gives 61
			// 62 00 00. With length above 0, a null or empty str gives length zeros.
			appendBytes(b);
			int ext = length - b.length;
			byte []newBuf = new byte[ext];
			appendBytes(newBuf);
		}
	}
}
