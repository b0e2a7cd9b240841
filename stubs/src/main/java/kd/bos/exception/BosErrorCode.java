// Stand-in for the host platform: platform error codes.
package kd.bos.exception;

public class BosErrorCode {
    public static final ErrorCode configNotFound = new ErrorCode("配置不存在：%s");
    public static final ErrorCode bizException = new ErrorCode("%s");
}
