/*
 * Keeps a growable byte array that works like a stack. Each append writes at the end in big-endian
 * order, and each pop reads and removes bytes from the end, so values come back in the reverse of
 * the order they were appended. capacity is the backing array length and size is the count of
 * valid bytes. Each append calls span0 first when the new bytes would pass capacity.
 */
package transport.tcp;

public class AdvanceByteBuffer {

	protected int capacity=0;
	protected int size=0;
	protected byte data[]=null;
	
	protected static final String ASCII="ASCII";
	
	public AdvanceByteBuffer(){
		byte[] d=new byte[16];
		init0(d,16,0);		
	}

	public AdvanceByteBuffer(int capacity){
		byte[] d=new byte[capacity];
		init0(d,capacity,0);
	}
	
	public AdvanceByteBuffer(byte [] data){
		byte [] newdata=new byte[data.length];
		System.arraycopy(data,0,newdata,0,data.length);
		// The caller's array is copied and size is set to its full length, so its bytes can be
		// popped at once.
		init0(newdata,newdata.length,newdata.length);
	}
	
	protected void init0(byte [] data,int capacity,int size) {		
		this.data=data;
		this.size=size;
		this.capacity=capacity;
	}

	protected void span0(int numbyte){
		// Grows to double plus one and keeps doubling until numbyte more bytes fit. From capacity
		// 16, a 4-byte append gives 33; from 0, a 100-byte append goes 1, 2, 4 ... 128.
		int newcapacity=capacity*2+1;
		while (newcapacity < capacity + numbyte){
			newcapacity*=2;
		}
		byte []newdata=new byte[newcapacity];
		System.arraycopy(data, 0, newdata, 0, capacity);
		capacity=newcapacity;
		data=newdata;
	}

	public byte [] array(){
		byte [] res=new byte[size];
		System.arraycopy(data,0,res,0,size);
		return res;
	}
	/**
	 * append a integer to here
	 * @param i
	 */
	public void appendInt(int i){
		if (size+4 > capacity){
			span0(4);
		}
		// The most significant byte goes first, so 0x01020304 is stored as 01 02 03 04.
		data[size+3]=(byte) (i & 0xff);
		data[size+2]=(byte) ((i >>> 8) & 0xff);
		data[size+1]=(byte) ((i >>> 16) & 0xff);
		data[size+0]=(byte) ((i >>> 24) & 0xff);
		size+=4;
	}
	
	/**
	 * get the int at 'pos', but keep the buffer size unchaged  
	 * @param pos
	 * @return integer at pos
	 */
	public int getInt(int pos){
		if (pos+4>size) throw new IndexOutOfBoundsException("Access out of range!");
		int res=0;
		res|=   data[pos] & 0xff;
		res <<= 8;
		res|=   data[pos+1] & 0xff;
		res <<= 8;
		res|=   data[pos+2] & 0xff;
		res <<= 8;
		res|=   data[pos+3] & 0xff;
		return res;
	}
	
	/**
	 * pop and remvoed the int at tail
	 * @return integer at tail
	 */
	public int popInt(){
		int res=0;
		if (size < 4) throw new IndexOutOfBoundsException("Size less than 4 bytes");
		res |=  (0xff & data[size-4]);
		res <<= 8;
		res |=  (0xff & data[size-3]);
		res <<= 8;
		res |=  (0xff & data[size-2]);
		res <<= 8;
		res |=  (0xff & data[size-1]);
		// Only size shrinks; the popped bytes stay in data until a later append overwrites them.
		size-=4;
		return res;
	}
	
	/**
	 * append short data type in Java
	 * 16 bits (2 bytes)
	 * @param i the input short data
	 * 
	 */
	public void appendShort(short i){
		if (size+2 > capacity){
			span0(2);
		}
		data[size+1]=(byte) (i & 0xff);
		data[size+0]=(byte) ((i >>> 8) & 0xff);
		size+=2;
	}
	/**
	 * 	pop the last two bytes from the buffer and
	 * 	add up to a short data
	 * @return
	 */
	public short popShort(){
		short res=0;
		if (size < 2) throw new IndexOutOfBoundsException("Size less than 2 bytes");
		// The compound operators cast back to short, so bytes FF FE give 0x00FF, then
		// (short)0xFF00 = -256, then -2.
		res |=  (0xff & data[size-2]);
		res <<= 8;
		res |=  (0xff & data[size-1]);
		size-=2;
		return res;
	}
	
	public void appendByte(byte b){
		if (size+1 > capacity){
			span0(1);
		}
		data[size++]=b;
	}
	
	public byte popByte(){
		if (size < 1) throw new IndexOutOfBoundsException("Size less than 1 byte");
		return data[--size];
	}
	
	public void appendBytes(byte [] b){
		if (size+b.length > capacity){
			span0(b.length);
		}
		System.arraycopy(b,0,data,size,b.length);
		size+=b.length;
	}

	public byte [] popBytes(int length){
		if (length > size) throw new IndexOutOfBoundsException("Size less than "+length+" bytes");
		byte [] res=new byte[length];
		System.arraycopy(data,size-length,res,0,length);
		size-=length;
		return res;
	}
	
	public void appendCString(String str,int length){
		byte []buf=new byte[length];
		try {
			byte []bufstr=str.getBytes();
			// At most length-1 bytes of the platform-default encoding are copied and the rest stay
			// zero, so "abc" with length 6 becomes 61 62 63 00 00 00. If this throws, as for a
			// null str, the exception is printed and the zero-filled buf is still appended.
			System.arraycopy(bufstr,0,buf,0,length-1 > bufstr.length ? bufstr.length : length-1);
		}catch (Exception ex){
			ex.printStackTrace();
		}
		appendBytes(buf);
	}

	public String popCString(int length){
		String res=null;
		byte []buf=popBytes(length);
		int realSize=0;
		// Starts at length-2, so the last byte is dropped, and walks back over zeros. 61 62 63 00
		// 00 00 with length 6 stops at index 2 and gives "abc"; all zeros give realSize -1 and an
		// empty string.
		for (realSize=length-2;realSize>=0 && buf[realSize] == 0;realSize--)
			;
		byte []bufReal=new byte[realSize + 1];
		System.arraycopy(buf,0,bufReal,0,realSize+1);
		try {
			res=new String(bufReal);
		}catch (Exception ex){
			ex.printStackTrace();
		}
		return res;
	}

	/**
	 * convert to string representation of bytes in hex
	 * @return
	 */
	public String debugString() {
		StringBuilder buf=new StringBuilder(" ");
		for (int i=0;i<size;i++){
			// Each byte becomes two lowercase hex digits and a space, after one leading space; for
			// example, 0A FF gives " 0a ff ".
			buf.append((data[i] & 0xff) < 0x10 ? "0" : "").append(Integer.toString(data[i] & 0xff,16)).append(' ');
		}
		return buf.toString();
	}

	public int getCapacitySize() {
		return capacity;
	}
	
	public static void main(String [] args) throws Exception{
		// test class:
		AdvanceByteBuffer buf=new AdvanceByteBuffer();
		for (int i=0;i<50000;i++){
			buf.appendInt(i);
		}
		System.out.println(buf.size);
		System.out.println(buf.capacity);
	}
	
}
