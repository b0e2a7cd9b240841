// Stand-in for the host platform: platform exception carrying an error code.
package kd.bos.exception;

public class KDException extends RuntimeException {
    private final ErrorCode errorCode;

    public KDException(ErrorCode errorCode, Object... args) {
        super(format(errorCode, args));
        this.errorCode = errorCode;
    }

    public ErrorCode getErrorCode() { return errorCode; }

    private static String format(ErrorCode code, Object... args) {
        String msg = code == null ? null : code.getMessage();
        return msg == null || args == null || args.length == 0 ? msg : String.format(msg, args);
    }
}
