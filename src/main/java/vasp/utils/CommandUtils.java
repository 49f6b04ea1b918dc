package vasp.utils;

/**
 * Fits text into the fixed-width columns of the console tables.
 */
public class CommandUtils {

    public static final int LEFT = 0;
    public static final int CENTER = 1;
    public static final int RIGHT = 2;

    /**
     * Pads the text with spaces to width, to the right (align 0), both sides (1) or the left (2).
     * Longer text is cut to width - 1 so that one space always parts two columns; null counts as
     * "null".
     */
    public static String format(String text, int align, int width) {
        String s = String.valueOf(text);
        if (s.length() >= width) {
            s = s.substring(0, width - 1);
        }
        int pad = width - s.length();
        int left = align == RIGHT ? pad : (align == CENTER ? pad / 2 : 0);
        StringBuffer buff = new StringBuffer();
        for (int i = 0; i < left; i++) {
            buff.append(' ');
        }
        buff.append(s);
        for (int i = left; i < pad; i++) {
            buff.append(' ');
        }
        return buff.toString();
    }
}
