/*
 * Produces random strings of an exact requested length, either decimal digits or lowercase hex.
 */
package app.util;

import java.security.SecureRandom;
import java.util.Random;

public abstract class RandomStrings {
    public static String numericString(int length) {
        Random rnd = new SecureRandom();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            sb.append(rnd.nextInt(10));
        }
        return sb.toString();
    }

    public static String hexString(int length) {
        Random rnd = new Random();
        StringBuilder sb = new StringBuilder();
        // Integer.toHexString yields 1 to 8 characters per int, so chunks are appended until the
        // length is reached and the excess is cut off; length 24 needs at least three ints.
        while (sb.length() < length) {
            sb.append(Integer.toHexString(rnd.nextInt()));
        }
        return sb.substring(0, length);
    }
}
