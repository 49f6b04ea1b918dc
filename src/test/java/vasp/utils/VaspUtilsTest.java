/*
 * Checks the static VaspUtils helpers, from command splitting and text conversions to message-part
 * counting and hex, and that FileLogger holds logged lines until stop writes them to one file.
 */
package vasp.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import vasp.Command;

public class VaspUtilsTest {

    @Test
    public void commandSplitsUpToMaxArguments() {
        // With at most one argument, the identifier and "a" are split off and the rest, "b   c",
        // stays whole with its inner spaces, while the outer blanks and the tab go. With -1 every
        // word is split. A command with no argument gives a null array, and an identifier is cut
        // to ten characters.
        Command cmd = VaspUtils.getCommand("  REG  a\tb   c ", 1);
        assertEquals("REG", cmd.getIndentify());
        assertArrayEquals(new String[]{"a", "b   c"}, cmd.getArgs());
        assertArrayEquals(new String[]{"a", "b", "c"}, VaspUtils.getCommand("REG a b c", -1).getArgs());
        assertNull(VaspUtils.getCommand("HELP", 2).getArgs());
        assertEquals("abcdefghij", VaspUtils.getCommand("abcdefghijklmnopqrstuvwxyz0123456789 x", 2).getIndentify());
    }

    @Test
    public void textConversions() {
        assertEquals("Tieng Viet co dau", VaspUtils.toUnSign("Ti\u1ebfng Vi\u1ec7t c\u00f3 d\u1ea5u"));
        assertEquals("ee", VaspUtils.toSmsText("\u1ec3\u1ec5"));
        // Diacritics are stripped, '-' and '!' are dropped and the ends are trimmed, but the inner
        // space stays.
        assertEquals("aba c", VaspUtils.toSmsText(" a-b\u00e1 c! "));
        // Placeholders are filled in order from the array, not matched by their names.
        assertEquals("hello Nam, you owe 5", VaspUtils.replace("hello %name%, you owe %amount%", new String[]{"Nam", "5"}));
        String encoded = VaspUtils.n2aEncode("xin ch\u00e0o");
        assertEquals("xin ch\\u00e0o", encoded);
        assertEquals("xin ch\u00e0o", VaspUtils.n2aDecode(encoded));
        // An empty message still counts as one part, 300 bytes as three, and one tab makes two
        // parts.
        assertEquals(1, VaspUtils.getMts(new byte[0]));
        assertEquals(3, VaspUtils.getMts(new byte[300]));
        assertEquals(2, VaspUtils.getMts("part1\tpart2".getBytes()));
        assertEquals("0a1bff", VaspUtils.byteArraytoHexString(new byte[]{10, 27, -1}));
        assertArrayEquals(new byte[]{10, 27, -1}, VaspUtils.hexStringToByteArray("0a1bff"));
    }

    @Test
    public void fileLoggerWritesBufferedLinesOnStop() throws Exception {
        File dir = Files.createTempDirectory("filelogger").toFile();
        FileLogger log = new FileLogger();
        log.path = dir.getPath() + File.separator;
        log.start();
        log.log("first line");
        log.log("second line");
        // No file exists before stop; stop puts both lines, each ending in the platform line
        // separator, into a single file.
        assertEquals(0, dir.list().length);
        log.stop();
        File[] files = dir.listFiles();
        assertEquals(1, files.length);
        assertEquals("first line" + System.lineSeparator() + "second line" + System.lineSeparator(),
            new String(Files.readAllBytes(files[0].toPath())));
    }
}
