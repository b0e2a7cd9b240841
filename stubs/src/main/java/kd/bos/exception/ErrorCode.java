// Stand-in for the host platform: error code (code and message template).
package kd.bos.exception;

public class ErrorCode {
    private final String message;

    public ErrorCode(String message) {
        this.message = message;
    }

    public String getMessage() { return message; }
}
