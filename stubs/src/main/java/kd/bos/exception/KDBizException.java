// Stand-in for the host platform: business exception with a plain message.
package kd.bos.exception;

public class KDBizException extends KDException {
    public KDBizException(String message) {
        super(BosErrorCode.bizException, message);
    }
}
