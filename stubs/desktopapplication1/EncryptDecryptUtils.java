/*
 * Stand-in for the tool that encrypts the database connection file, which is outside code that
 * can't be had here. It reads a file made with a standard cipher:
 *   openssl enc -aes-128-ecb -K 736d7377732d67617465776179303031 -in plain.txt -out connection.dat
 * and returns its text.
 */
package desktopapplication1;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import utils.Hex;

public class EncryptDecryptUtils {

    private static final String KEY = "736d7377732d67617465776179303031";

    public static String decryptFile(String path) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Hex.decode(KEY), "AES"));
        byte[] plain = cipher.doFinal(Files.readAllBytes(Paths.get(path)));
        return new String(plain, StandardCharsets.UTF_8);
    }
}
