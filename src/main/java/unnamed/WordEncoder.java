package unnamed;

import java.io.UnsupportedEncodingException;

public abstract class WordEncoder {

    /**
     * Defines the interface for determining how to encode words. Each use of an
     * encoder word must override this.
     * 
     * @return the type of encoding
     */
    protected abstract String getEncoding();

    /**
     * Encode an array of bytes.
     * 
     * @param bytes
     *            the bytes to be encoded.
     * @return the encoded string
     */
    protected abstract byte[] encodeBytes(byte[] bytes);

    /**
     * Encode a word.
     */
    protected final String encodeWord(String original, String charset) throws UnsupportedEncodingException {
        // For example, "hi" in UTF-8 with encoding "B" gives "=?UTF-8?B?<encodeBytes output>?=".
        // Null input returns null.
        String result = null;
        if (original != null) {
            StringBuffer sb = new StringBuffer();
            sb.append("=?");
            sb.append(charset);
            sb.append('?');
            sb.append(getEncoding());
            sb.append('?');

            // encode content
            byte[] bytes = encodeBytes(original.getBytes(charset));
            // encodeBytes must return ASCII-only bytes for this decoding to hold.
            sb.append(new String(bytes, "US-ASCII"));

            sb.append("?=");
            result = sb.toString();
        }
        return result;
    }
}
