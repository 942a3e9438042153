/*
 * Base for handlers that turn a binary package stream into files under a cache root; subclasses
 * decide which paths match and how requests are processed. unpack reads blocks tagged with a
 * 2-byte little-endian type until it reaches an end block, an error block, an unknown type or end
 * of stream. File blocks carry a name and a 4-byte length, and each file is written only after
 * name replacements and path checks. The counts, plus any error block's code and message, come
 * back in an UnpackResult.
 */
package unnamed;

import android.content.Context;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/** This class assists in unpacking packages.
 */
public abstract class PackageUnpacker {

	protected ContentStore cache;
	
	private Context context = null;
	/**
	 * Set once in the constructor: true when the app is not debuggable, which selects
	 * copyStreamEncrypted in unpack.
	 */
	private boolean encryptFiles = false;
	
	public PackageUnpacker(Context cx) {
		super();
		this.context = cx;
		this.encryptFiles = !AppFlags.isDebuggable(cx);
		cache = ContentStore.getInstance(cx);
	}
	
	public abstract void process(Request request, Response response) throws UnsupportedEncodingException;
	public abstract boolean matches(String requestedPath);


	/**
	 * Does nothing unless debuggable. Otherwise, quitSafely still delivers the message already
	 * queued on the new HandlerThread before the looper stops.
	 */
	protected final void showToast(String message) {
		if (AppFlags.isDebuggable(context)) {
			HandlerThread handlerThread = new HandlerThread("AndroidToastNotifyHandler");
			handlerThread.start();			
			ToastHandler th = new ToastHandler(
					handlerThread.getLooper(), context);
			Message m = th.obtainMessage();
			m.obj = message;
			th.sendMessage(m);
			handlerThread.quitSafely();
		}
	}	

    /** Unpacks a package stream into the specified root folder using the replacePatterns
     *  to replace key words using the syntax: "keyPart~valuePart". keyPart is a
     *  case-insensitive regular expression searched for in the file names.
     * @return the UnpackResult with the counts and any error reported by the stream
     */
    protected final UnpackResult unpack(InputStream instream, String cacheRootFolder, 
    		boolean isLastChunk, List replacePatterns) throws IOException {
        boolean last = false;
        int emptyCount = 0, unpackedCount = 0;
        int errorCode = 0;
        String errorMessage = null;
        while (!last) {
            // Bytes 0x1E then 0xF1 give 0xF11E. End of stream yields -1, which falls to the
            // default case and ends the loop.
            int type = readLittleEndian(instream, 2);
            switch (type) {
                // The block's content is skipped by its 4-byte length and nothing is stored.
                case 0xDA1A: {
                    Log.d("UNPACKER", "DOWNLOAD found unexpected DATA sub-block ********************************************");
                    int len = readLittleEndian(instream, 4);
                    instream.skip(len);
                }
                break;
                // FILE NAME. Format is:  <FILE NAME MARKER> <FILE NAME LENGTH> <FILE NAME> <FILE CONTENT LENGTH> <FILE CONTENT **OR-SKIP**> 
                case 0xF11E: {
                    String path = readString(instream);
                    // A zero name length or end of stream ends unpacking without an error code.
                    if (path == null) {
                        last = true;
                        break;
                    }
                    int lenFileContents = readLittleEndian(instream, 4);
                    // Negative-length entries are neither read nor counted. A length whose top
                    // byte is 0x80 or more reads as negative, and so does end of stream.
                    if (lenFileContents < 0) {
                        Log.d("UNPACKER", "UNPACKAGE (SKIP) '" + cacheRootFolder + path + "'");
                        break;
                    }
                    else  {
                        Log.d("UNPACKER", "UNPACKAGE (" + (lenFileContents) + ") '" + cacheRootFolder + path + "'");
                        // Zero-length entries are counted here as well as in emptyCount.
                        unpackedCount++;
                    }
                    String finalPath = applyReplacements(path, replacePatterns);
                    // The check runs on the replaced path, so a replacement cannot introduce a
                    // parent segment; a match aborts the whole unpack.
                    if (hasParentSegment(finalPath)) {
                        throw new IOException("Packaged file name '" + path + "' points outside '" + cacheRootFolder + "'");
                    }
                    String filePath = LocalStorageInterceptor.resolvePath(context, cacheRootFolder + finalPath);
                    LocalStorageInterceptor.ensureInsideDataDir(context, filePath);
                    if (lenFileContents > 0) {
                        OutputStream fos = null;
                        try {
                            fos = FileUtils.openBufferedOutput(new File(filePath));
                            int read;
                            if (encryptFiles) read = FileUtils.copyStreamEncrypted(instream, fos, lenFileContents);
                            else read = FileUtils.copyStream(instream, fos, lenFileContents);
                            // A short copy throws, and the finally block still closes the file.
                            if (read != lenFileContents) {
                                throw new IOException("Read for packaged file '" + cacheRootFolder + path + "' failed, " +
                                    "expected " + lenFileContents + " bytes but read " + read);
                            }
                        } finally {
                            if (fos != null) fos.close();
                        }
                    }
                    else {
                        emptyCount++;
                    }
                }
                break;
                case 0x860: {
                    last = true;
                }
                break;
                case 0xC0DE: {
                    // Without an error block, the result keeps code 0 and a null message.
                    errorCode = readLittleEndian(instream, 4);
                    errorMessage = readString(instream);
                    Log.d("UNPACKER", "DOWNLOAD ERROR code: "  + errorCode + " message: '" + errorMessage + "' ********************************************");
                    last = true;
                }
                break;
                default: {
                    Log.d("UNPACKER", "STREAM PARSER, invalid type: " + type);
                    last = true;
                } 
            }
        }
        UnpackResult result = new UnpackResult(errorCode, errorMessage);
        result.unpackedCount = unpackedCount;
        result.emptyCount = emptyCount;
        return result;
    }
    // Returns -1 at end of stream, 0 for a null stream or non-positive length
    public static int readLittleEndian(InputStream instream, int len) throws IOException {
        int result = 0;
        if (instream != null && len > 0) {
            int shift = 0;
            while (len-- > 0) {
                int c = instream.read();
                if (c == -1) return -1;
                // The first byte is lowest, so 0x34 then 0x12 gives 0x1234. With 4 bytes, a last
                // byte of 0x80 or more makes the result negative.
                result |= (c << shift);
                shift += 8;
            }
        }
        return result;
    }
    private static String readString(InputStream instream) throws IOException {
        // The 2-byte length caps strings at 65535 bytes. A zero length or end of stream returns
        // null, and a short read throws.
        int len = readLittleEndian(instream, 2);
        if (len > 0) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int read = FileUtils.copyStream(instream, out, len);
            if (read != len) {
                throw new IOException("Incorrect number of string bytes read, expected " + len + " but got " + read);
            }
            String result = new String(out.toByteArray(), "UTF8");
            return result;
        }
        return null;
    }
    private static boolean hasParentSegment(String path) {
        // Slashes and backslashes both separate segments, and segments are trimmed, so a segment
        // of " .. " matches but "a..b" does not.
        String[] parts = path.split("[/\\\\]");
        for (int i = 0; i < parts.length; i++) {
            if ("..".equals(parts[i].trim())) return true;
        }
        return false;
    }
    private static String applyReplacements(String fullPath, List replacementPatterns) {
        if (replacementPatterns != null && replacementPatterns.size() > 0) {
            // Load the replacement keys/value pairs into a map for speed
            Map replacements = new HashMap();
            for(Iterator it = replacementPatterns.iterator(); it.hasNext(); ) {
                String pattern = (String) it.next();
                // Only entries with exactly one split point are kept ("key~" yields one part,
                // since split drops trailing empties). A repeated key keeps its last value.
                String[] parts = pattern.split("~");
                if (parts != null && parts.length==2) {
                    replacements.put(parts[0], parts[1]);
                }
            }
            
            
            // Perform the supplied replacements:
            for(Iterator it = replacements.keySet().iterator(); it.hasNext(); ) {
                String key = (String) it.next();
                String keyPattern = "(?i)" + key;
                String value = (String) replacements.get(key);
                if (value != null) {
                    fullPath = fullPath.replaceAll(keyPattern, value);
                }
                else {
                    // Should never occur if the definitions and parsing is correct
                    System.out.println("BAD PATTERN: Missing value for key " + keyPattern);
                }
            }
        }
        return fullPath;
    }
}
