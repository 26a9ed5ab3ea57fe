/*
 * Restores plain text from a position-keyed XOR encoding; the result is one char shorter than a
 * non-empty input, and an empty input stays empty.
 */
package stream.landmark.minecontrol;

/**
 * Decodes an encoded string: the first char is the key, and every following
 * char is XOR'd with the key plus 31 times its position.
 */
public final class StringDecoder {

    public static String decode(String e) {
        if (e.isEmpty()) return e;
        char key = e.charAt(0);
        char[] out = new char[e.length() - 1];
        for (int i = 0; i < out.length; i++) {
            // The mask is built in char arithmetic, so it wraps modulo 65536; an empty input
            // is returned as it is.
            out[i] = (char)(e.charAt(i + 1) ^ (char)(key + 31 * i));
        }
        return new String(out);
    }

    private StringDecoder() {}
}
