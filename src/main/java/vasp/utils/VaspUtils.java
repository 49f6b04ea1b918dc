package vasp.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

import utils.Config;
import utils.Hex;

import vasp.Command;

public class VaspUtils
{
	/**
	 * File name joined to Config.getConfigDir() by loadConfig.
	 */
	private static String rconfig = "resources.conf";

	/**
	 * Emptied and refilled by loadConfig and read by both getResourceString overloads; until a
	 * load succeeds, every lookup returns "".
	 */
	private static Properties pro = new Properties();

	
	/**
	 * ky tu bat dau
	 */
	public static final char STARTDELIM	= 0x25;

	/**
	 * ky tu ket thuc
	 */
	public static final char ENDDELIM	= 0x25;

	/**
	 * Each row starts with a base letter, and the characters after it are mapped to that letter by
	 * toUnsign; the scan stops at the first row containing the character.
	 */
	private static final char[][] signChars = { {'a', 0x00e0, 0x00e1, 0x1ea3, 0x00e3, 0x1ea1, 0x0103, 0x1eb1,
		0x1eaf, 0x1eb3, 0x1eb5, 0x1eb7, 0x00e2, 0x1eaf, 0x1ea7, 0x1ea5, 0x1ea9, 0x1eab, 0x1ead }, { 'o',
		0x00f2, 0x00f3, 0x1ecf, 0x00f5, 0x1ecd, 0x00f4, 0x1ed3, 0x1ed1, 0x1ed5, 0x1ed7, 0x1ed9, 0x01a1,
		0x1edd, 0x1edb, 0x1edf, 0x1ee1, 0x1ee3 }, { 'e', 0x00e8, 0x00e9, 0x1ebb, 0x1ebd, 0x1eb9, 0x00ea,
		0x1ec1, 0x1ebf, 0x1ec3, 0x1ec5, 0x1ec7 }, { 'u', 0x00f9, 0x00fa, 0x1ee7, 0x0169, 0x1ee5, 0x01b0,
		0x1eeb, 0x1ee9, 0x1eed, 0x1eef, 0x1ef1 }, { 'i', 0x00ec, 0x00ed, 0x1ec9, 0x0129, 0x1ecb },
		{ 'y', 0x1ef3, 0x00fd, 0x1ef7, 0x1ef9, 0x1ef5 }, { 'd', 0x0111 } };
	private static Logger logger = Logger.getLogger(VaspUtils.class);

	
	/**
	 * loai bo dau tieng viet cua xau mso
	 * 
	 * @param orgStr
	 * @return
	 */
	public static final String toUnSign(String orgStr) {
		// Null or empty input gives null here, whereas toSmsText and toAsciiText give "". After
		// mapping, any character outside printable ASCII is dropped, not kept.
		if (orgStr == null || orgStr.length() == 0)
			return null;
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < orgStr.length(); i++) {
			char c = toUnsign(orgStr.charAt(i));
			if (isAscii(c))
				buf.append(c);
		}
		return buf.toString();
	}

	public static final String toSmsText(String orgStr) {
		if (orgStr == null || orgStr.length() == 0)
			return "";
		StringBuffer buf = new StringBuffer();
		orgStr = orgStr.trim();
		// Only the first 320 characters of the trimmed text are examined, so the result is at most
		// 320 long and filtering can make it shorter.
		int max = (orgStr.length() > 320) ? 320 : orgStr.length();
		for (int i = 0; i < max; i++) {
			char c = toUnsign(orgStr.charAt(i));
			// Mapping happens before the test, so table letters survive as plain letters while
			// punctuation is removed, e.g. "Ab-1 c!" gives "Ab1 c".
			if (isSmsChar(c) || c == ' ')
				buf.append(c);
		}
		return buf.toString();
	}

	public static final String toAsciiText(String orgStr) {
		if (orgStr == null || orgStr.length() == 0)
			return "";
		StringBuffer buf = new StringBuffer();
		orgStr = orgStr.trim();
		int max = (orgStr.length() > 320) ? 320 : orgStr.length();
		for (int i = 0; i < max; i++) {
			// No mapping is done here, so characters from the table are dropped rather than
			// converted.
			char c = orgStr.charAt(i);
			if (isAscii(c) || c == ' ')
				buf.append(c);
		}
		return buf.toString();
	}

	public static final boolean isSmsChar(char c) {
		return (c == ' ' || (c >= '0' && c <= '9') || (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z'));
	}

	public static final boolean isAscii(char c) {
		// Accepts codes 0x20 through 0x7e, that is space and the visible ASCII characters; tab,
		// newline and DEL fail.
		return (c > 0x1f && c < 0x7f);
	}

	public static final char toUnsign(char c) {
		// j starts at 0, so a base letter maps to itself; any character not found is returned
		// unchanged.
		for (int i = 0; i < signChars.length; i++) {
			for (int j = 0; j < signChars[i].length; j++) {
				if (signChars[i][j] == c)
					return signChars[i][0];
			}
		}
		return c;
	}

	/**
	 * Kiem tra xau mobile co phai la so hay khong
	 * 
	 * @param mNumber
	 * @return
	 */
	public static boolean isAllNumber(String mNumber) {
		if (mNumber == null || mNumber.length() == 0)
			return false;

		for (int i = 0; i < mNumber.length(); i++) {
			char c = mNumber.charAt(i);
			// Character.isDigit also accepts digits from other Unicode scripts, not only '0'-'9'.
			if (!Character.isDigit(c)) {
				return false;
			}
		}
		return true;
	}
	public static final boolean isValidMobile(String mobile) {
		// Requires at least 7 digits; there is no upper bound and no prefix check.
		return (isAllNumber(mobile) && mobile.length() > 6);
	}
	
	
	
	public static final String formatMobile(String msisdn)
	{
		if(msisdn==null)
			return "";
		// Only 10-character values starting with "09" are rewritten, e.g. "0912345678" becomes
		// "84912345678"; "0812345678" is returned as is, unlike in validMobileNumber.
		if(msisdn.length()==10&&msisdn.startsWith("09"))
			msisdn = ("84"+msisdn.substring(1));
		return msisdn;
	}
			
	/**
	 * thoi gian hien tai, dinh dang HH:mm:ss dd-MM-yyyy
	 * 
	 * @return
	 */
	public static final String getFullTimeDesp() {
		return getFullTimeDesp(new Date());
	}

	/**
	 * chuoi dinh dang HH:mm:ss dd-MM-yyyy
	 * 
	 * @param date
	 * @return
	 */
	public static final String getFullTimeDesp(Date date) {
		// A new SimpleDateFormat is created on each call, so no formatter state is shared between
		// threads; the default time zone and locale apply.
		SimpleDateFormat d = new SimpleDateFormat("HH:mm:ss dd-MM-yyyy");
		return d.format(date);
	}
	public static final String getFullDate()
	{
		SimpleDateFormat d = new SimpleDateFormat("dd-MM-yyyy");
		return d.format(new Date());	
	}
	public static final String getFullTime()
	{
		SimpleDateFormat d = new SimpleDateFormat("HH:mm:ss");
		return d.format(new Date());
	}
	   public static final  String  getTimeDesp()
	   {
	   	return formatDate(new Date(),"dd_MM_yyyy");
	   }
	/**
	 * format date, time truyen vao
	 * 
	 * @param date
	 * @param formated
	 * @return
	 */
	public static final String formatDate(Date date, String formated) {
		// formated is a SimpleDateFormat pattern; an invalid pattern makes the constructor throw
		// IllegalArgumentException.
		SimpleDateFormat d = new SimpleDateFormat(formated);
		return d.format(date);
	}

	private static final boolean isSeparator(char c) {
		return (c == ' ' || c == '\t' || c == '\n');
	}

	/**
	 * The first whitespace-delimited word becomes the identifier and the later words become
	 * arguments. Once max arguments are collected, the whole remainder becomes one final argument.
	 * Example: "reg a b c" with max 1 gives "reg" and ["a", "b c"]. With max 0 everything after
	 * the identifier is one argument, and a negative max splits every word.
	 */
	public static final Command getCommand(String content, int max) {
		if (content == null || content.length() == 0)
			return new Command();
		int i = 0;
		content = content.trim();
		int length = content.length();
		while (i < length) {
			if (isSeparator(content.charAt(i)))
				break;
			else
				i++;
		}

		String indentify = content.substring(0, i);
		Vector<String> v = new Vector<String>();

		if (i < length) {
			int index = 0;
			while (i < length) {
				// Runs of spaces, tabs and newlines are skipped, so repeated separators never
				// yield empty arguments.
				while (i < length) {
					if (isSeparator(content.charAt(i)))
						i++;
					else
						break;
				}
				int start = i;

				if (index == max) {
					i = length;
				} else {
					while (i < length) {
						if (!isSeparator(content.charAt(i)))
							i++;
						else
							break;
					}
				}
				int end = i;
				if (end > start) {
					v.addElement(content.substring(start, end));
					index++;
				}
			}
		}
		// args stays null when no arguments were found, e.g. for the input "help".
		String[] args = null;
		if (v.size() > 0) {
			args = new String[v.size()];
			for (i = 0; i < v.size(); i++) {
				args[i] = v.elementAt(i);
			}
		}
		if (indentify.length() > 30)
			indentify = indentify.substring(0, 10);
		return new Command(indentify, args);
	}

	/**
	 * Same algorithm as the whitespace version but splits on one given character. trim still
	 * removes only whitespace, and runs of the separator collapse, e.g. "reg,,a,b" with ',' and
	 * max 5 gives "reg" and ["a", "b"].
	 */
	public static final Command getCommand(String content, char separator, int max) {
		if (content == null || content.length() == 0)
			return new Command();
		int i = 0;
		content = content.trim();
		int length = content.length();
		while (i < length) {
			if (content.charAt(i) == separator)
				break;
			else
				i++;
		}
		String indentify = content.substring(0, i);
		Vector<String> v = new Vector<String>();
		if (i < length) {
			int index = 0;
			while (i < length) {
				while (i < length) {
					if (content.charAt(i) == separator)
						i++;
					else
						break;
				}
				int start = i;
				if (index == max) {
					i = length;
				} else {
					while (i < length) {
						if (content.charAt(i) != separator)
							i++;
						else
							break;
					}
				}
				int end = i;
				if (end > start) {
					v.addElement(content.substring(start, end));
					index++;
				}
			}
		}
		String[] args = null;
		if (v.size() > 0) {
			args = new String[v.size()];
			for (i = 0; i < v.size(); i++) {
				args[i] = v.elementAt(i);
			}
		}
		if (indentify.length() > 30)
			indentify = indentify.substring(0, 10);
		return new Command(indentify, args);
	}

	/**
	 * chuyen xau thanh long
	 * 
	 * @param value
	 *            xau
	 * @param radix
	 *            ban kinh (Radix : 10 mean a decimal number, 16 mean
	 *            hexadecimal).
	 * @return
	 */
	public static final long parseLong(String value, int radix) {
		long l = -1;
		try {
			// A null or unparsable value is caught as NumberFormatException; it is logged and -1
			// is returned.
			l = Long.parseLong(value, radix);
		} catch (NumberFormatException ex) {
			logger.error("format exception:" + ex);
			l = -1;
			ex.printStackTrace();
		}
		return l;
	}

	public static final int getInt(String key, int defaultValue) {
		int i = defaultValue;
		try {
			// A null or unparsable key is logged and defaultValue is returned.
			i = Integer.parseInt(key);
		} catch (NumberFormatException ex) {
			logger.error("format exception:" + ex);
			i = defaultValue;
		}
		return i;
	}

	/**
	 * chuyen xau thanh mang, dua tren token
	 * 
	 * @param listKey
	 * @param token
	 * @return
	 */
	public static final String[] split(String listKey, String token) {
		if (listKey == null || listKey.length() == 0)
			return new String[0];
		int i = 0;
		// Every character of token acts as a delimiter and empty tokens are skipped, e.g. "a,,b"
		// with "," gives ["a", "b"]; countTokens sizes the array in advance.
		StringTokenizer tk = new StringTokenizer(listKey, token);
		String[] values = new String[tk.countTokens()];
		while (tk.hasMoreTokens()) {
			try {
				values[i] = tk.nextToken();
			} catch (NumberFormatException ex) {
			}
			i++;
		}
		return values;
	}

	/**
	 * thay gia tri key trong chuoi
	 * 
	 * @param str
	 * @param replace
	 * @param startdelim
	 * @param enddelim
	 * @return
	 */
	public static final String replace(String str, String[] replace, char startdelim, char enddelim) {
		if (replace == null)
			return str;
		int i = 0;
		StringBuffer buf = new StringBuffer(str);

		// i carries the position past the previous insertion, so each value is searched for after
		// earlier ones and delimiters inside inserted text are never read as placeholders. Example
		// with '#': "Hi #n#, #c#" with ["Ann", "7"] gives "Hi Ann, 7".
		for (String aReplace : replace) {
			i = replace(buf, aReplace, i, startdelim, enddelim); 
		}
		return buf.toString().trim();
	}

	public static final String replace(String str, String replace, char startdelim, char enddelim) {
		boolean isStated = false;
		int startIndex = 0;
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			// Testing the start case first, with the not-yet-started flag, lets one character
			// serve as both delimiters: the first occurrence opens and the next one closes.
			if (c == startdelim && !isStated) {
				startIndex = i;
				isStated = true;
			} else if (c == enddelim && isStated) {
				// Only the first delimited pair is replaced; this path returns untrimmed text, and
				// only the no-match path trims.
				return str.substring(0, startIndex) + replace + str.substring(i + 1);
			}
		}
		return str.trim();
	}

	public static final int replace(StringBuffer buf, String replace, int start, char startdelim, char enddelim) {
		boolean isStated = false;
		int startIndex = 0;
		for (int i = start; i < buf.length(); i++) {
			char c = buf.charAt(i);
			if (c == startdelim && !isStated) {
				startIndex = i;
				isStated = true;
			} else if (c == enddelim && isStated) {
				buf.replace(startIndex, i + 1, replace);
				// Returns the index just past the inserted text; if no pair is found it returns
				// buf.length(), so later calls from the array loop find nothing.
				return startIndex + replace.length();
			}
		}
		return buf.length();
	}

	/**
	 * thay gia tri key trong chuoi
	 * 
	 * @param str
	 * @return
	 */
	public static final String replace(String str, String[] replace) {
		char startdelim = STARTDELIM;
		char enddelim = ENDDELIM;
		if (replace == null)
			return str;
		String repString = str;
		// Each value restarts the search at the beginning of the current text, so a delimiter
		// inside an earlier value is taken as the next placeholder.
		for (String aReplace : replace) {
			repString = replace(repString, aReplace, startdelim, enddelim);
		}
		return repString;
	}

	public static final String replace(String str, String replace) {
		char startdelim = STARTDELIM;
		char enddelim = ENDDELIM;
		boolean isStated = false;
		int startIndex = 0;
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			if (c == startdelim && !isStated) {
				startIndex = i;
				isStated = true;
			} else if (c == enddelim && isStated) {
				return str.substring(0, startIndex) + replace + str.substring(i + 1);
			}
		}
		return str.trim();
	}

	
	
	public static final boolean matcher (String value,String pattern)
	{
		if(pattern==null||value==null)
			return false;
		// The whole value must match, case is ignored and '.' also matches line breaks; the
		// pattern is compiled on every call, and an invalid one throws PatternSyntaxException.
		Pattern p = Pattern.compile(pattern, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		Matcher m = p.matcher(value);
        return m.matches();
	}

	public static final boolean wildcmp(String value, String pattern) {
		// pattern is a regular expression passed straight to matcher, not a shell-style wildcard.
		return matcher( value,pattern);
	}

	public static final String n2aEncode(String str) {
		if (str == null || str.length() == 0)
			return null;
		char[] buf = str.toCharArray();
		int len = buf.length;
		StringBuffer out = new StringBuffer();
		for (int i = 0; i < len; i++) {
			if (buf[i] > 127) {
				out.append('\\');
				out.append('u');
				String hex = Integer.toHexString(buf[i]);
				int length = 4 - hex.length();
				for (int j = 0; j < length; j++)
					out.append('0');
				out.append(hex);
			} // if
			else {
				out.append(buf[i]);
			} // else
		} // for
		return out.toString();
	}

	public static final String n2aDecode(String str) {
		if (str == null || str.length() == 0)
			return null;
		char[] buf = str.toCharArray();
		int len = buf.length;
		int index = 0;
		StringBuffer out = new StringBuffer();
		while (index < len) {
			// A full escape needs six characters still available. If the four characters are not
			// hex, the backslash and 'u' are copied as they are and scanning resumes after them.
			if (index <= len - 6 && buf[index] == '\\' && buf[index + 1] == 'u') {
				try {
					String s = new String(buf, index + 2, 4);
					char c = (char) Integer.parseInt(s, 16);
					out.append(c);
					index += 6;
				} catch (NumberFormatException e) {
					logger.error("format exception:" + e);
					out.append(buf[index]);
					out.append(buf[index + 1]);
					index += 2;
				}
			} else {
				out.append(buf[index]);
				index++;
			}

		}
		return out.toString();
	}

	public static final String formatString(String str) {
		if (str == null || str.length() == 0)
			return str;
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			// Removes every carriage return (code 13) and keeps line feeds, so CRLF line ends
			// become LF.
			if (c != 13)
				buf.append(c);
		}
		return buf.toString();
	}

	public static void loadConfig()
	{
		 // The properties are cleared first, so a failed reload leaves them empty rather than
		 // holding the old values.
		 pro.clear();
		 String configFile = Config.getConfigDir()+File.separator+rconfig;	
		 FileInputStream in = null;
		 try {
			 logger.info("load resouce variable from file: "+configFile);
			 in = new FileInputStream(configFile);
			 pro.load(in);
		       
		  } catch (FileNotFoundException e) {
		   logger.error(e.getMessage(),e);
		  } catch (IOException e) {
		   logger.error(e.getMessage(),e);
		  }
		  finally
		  {
			  try{
				  // Closing happens in finally so the stream is released whether or not loading
				  // failed.
				  if (in != null)
					  in.close();
		      } catch(IOException ex){
		    	  logger.error("fail to close stream:"+ex);
		      }
		  }
	}
	public static final String validMobileNumber(String mb) {

		if (mb == null)
			return "";
		// Any 10-character value starting with "0" is rewritten, unlike formatMobile, which
		// requires "09".
		if (mb.length() == 10 && mb.startsWith("0")) {

			mb = "84" + mb.substring(1);
		}
		return mb;
	}
    public static final String getResourceString(int errorCode)
    {
    	String s = Integer.toString(errorCode);
    	StringBuffer suffix = new StringBuffer();
    	// Left-pads the code to five digits, e.g. 42 gives key "00042"; codes of five or more
    	// digits are used as they are.
    	for(int i=s.length();i<5;i++)
    	   suffix.append('0');
        String key = suffix+s;
    	return  pro.getProperty(key,"");	
    }
    public static final String getResourceString(String key)
    {
    	return  pro.getProperty(key,"");	
    }
    public static final String byteArraytoHexString(byte[] bytes)
    {
    	return Hex.encode(bytes);
    }
    public static final byte[] hexStringToByteArray(String str)
    {
    	return Hex.decode(str);
    }
    public static final int getMts(byte[] content)
    {
    	int mts = 0; 
    	int s = 0;
    	// Counts segments split at each tab, or whenever more than 140 bytes pass since the
    	// segment start. Example: 300 bytes without tabs split at i=141 and i=282, and the final
    	// increment makes 3.
    	for(int i=0;i<content.length;i++)
    	{    		
    		if(content[i]=='\t')
    		{
    			mts++;
    			// The extra increment skips the byte after the tab, and the new segment starts at
    			// that skipped index.
    			i++;
    			s=i;
    		}
    		else if(i-s>140)
    		{
    			mts++;
    			s=i;
    		}
    	}
    	// Counts the last open segment, so an empty array still gives 1.
    	mts++;
    	return mts;
    }
    
    public static final String add (String[] listStr)
	{
		return add(listStr,",");
	}
	public static final String add (String[] listStr, String separator)
	{
		StringBuffer buff = new StringBuffer();
		// Null or empty input gives ""; a null element is appended as the text "null".
		if(listStr!=null&&listStr.length>0)
		{
			for(int i=0;i<listStr.length;i++)
			{
				if(i>0)
					buff.append(separator);
				buff.append(listStr[i]);
			}	
		}	
		return buff.toString();
	}
	public static final String join (String[] listStr, String separator)
	{
		return add(listStr,separator);
	}
    public static final long increase(long l,long value)
	{
    	l += value; 
    	// The value resets to 0 only when the sum lands exactly on Long.MAX_VALUE.
    	if(l==Long.MAX_VALUE)
    		l=0;    	 	
		return l;
	}
    public static final int increase(int i,int value)
   	 {
    	try{  
     	i += value; 
     	if(i==Integer.MAX_VALUE)
     		i=0;   
    	}catch (NumberFormatException ex) {
    		ex.printStackTrace();
    		i=0;    	    		
    	} 
    	return i;
   	 }
    /*cat bot chuoi*/
    public static final String max(String str,int length)
    {
    	if(str == null)
    		return "";
    	// Null gives ""; longer strings are cut to their first length characters.
    	if(str.length()>length)
    		return str.substring(0, length);
    	return str;
    }
}
