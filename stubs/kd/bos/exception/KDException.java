// 平台替身（stand-in）：平台异常基类 kd.bos.exception.KDException（非受检）
package kd.bos.exception;

public class KDException extends RuntimeException {

    public KDException(String message) {
        super(message);
    }

    public KDException(ErrorCode code, Object... args) {
        super(String.format(code.getMessage(), args));
    }
}
