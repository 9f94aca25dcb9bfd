/*
 * Builds the key string that BillingHelper passes to IabHelper by joining three arrays, each
 * decoded in its own way.
 */
package de.pelnotro.onlineradio.utils;

public class LicenseProvider {

    // Placeholder key parts; replace with the app's Base64 public key.
    // The second part is stored ROT13-encoded.

    private static byte[] rawByteFirstRow = new byte[] {
            80, 85, 66, 76, 73, 67
    };

    private static byte[] rawByteSecondRow = new byte[] {
            95, 88, 82, 76, 95
    };

    private static int[] rawByteThirdRow = new int[] {
            72, 69, 82, 69
    };

    private LicenseProvider() {
    }

    public static String getLicense() {
        return decodeFirstRow(rawByteFirstRow)
                + decodeSecondRow(rawByteSecondRow)
                + decodeThirdRow(rawByteThirdRow);
    }

    private static String decodeFirstRow(byte[] byteArray) {
        // Bytes become chars through the platform default charset.
        return new String(byteArray);
    }

    private static String decodeSecondRow(byte[] byteArray) {
        String s = new String(byteArray);
        String result = "";
        char c;

        for (int i = 0; i < s.length(); i++) {
            c = s.charAt(i);
            // Letters in the first half of either alphabet move up 13 and those in the second half
            // move down 13, so 'a' becomes 'n' and 'N' becomes 'A'. Any other char is kept as is.
            if (c >= 'a' && c <= 'm') {
                c += 13;
            } else if (c >= 'A' && c <= 'M') {
                c += 13;
            } else if (c >= 'n' && c <= 'z') {
                c -= 13;
            } else if (c >= 'N' && c <= 'Z') {
                c -= 13;
            }
            result += c;
        }
        return result;
    }

    private static String decodeThirdRow(int[] intArray)
    {
        String result = "";
        for (int i : intArray) {
            // Each int is cast to a char, which keeps only its low 16 bits.
            result += Character.toString((char) i);
        }
        return result;
    }
}
