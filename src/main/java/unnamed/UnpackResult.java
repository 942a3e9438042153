/*
 * Holds the code and message of the stream's error block (0 and null when there is none), plus the
 * file counts set by unpack.
 */
package unnamed;

/** The result of an unpack operation.
 */
public final class UnpackResult {
    public final int errorCode;
    public final String errorMessage;
    public int unpackedCount = 0;
    public int emptyCount = 0;
    public UnpackResult(int errorCode, String errorMessage) {
        super();
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
        unpackedCount = 0;
        emptyCount = 0;
    }
}
