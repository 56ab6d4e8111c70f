package unnamed;

/**
 * Serves only the strings the code hides (RecorderApp.decodeString and the licence check): those
 * stay hidden, so it decodes nothing and the licence paths end in the exceptions their own catch
 * blocks expect. The protocol's own base64 fields use java.util.Base64.
 */
final class Base64 {
    static byte[] decode(String encoded, int flags) {
        throw new UnsupportedOperationException("hidden strings are not decoded");
    }
}
