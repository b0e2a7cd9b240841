// Stand-in for the host platform: platform exception carrying an error code.
package kd.bos.exception;

public class KDException extends RuntimeException {
    public KDException(ErrorCode errorCode, Object... args) {
        // Only the message is kept here, while the platform's exception also keeps its code.
        super(args.length == 0 ? errorCode.getMessage() : String.format(errorCode.getMessage(), args));
    }
}
