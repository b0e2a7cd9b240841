// Stand-in for the host platform: one message of an operation result.
package kd.bos.entity.operate.result;

import kd.bos.entity.validate.ErrorLevel;

public interface IOperateInfo {
    String getTitle();
    String getMessage();
    ErrorLevel getLevel();
    Object getPkValue();
}
