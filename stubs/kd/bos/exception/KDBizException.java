// 平台替身（stand-in）：平台业务异常 kd.bos.exception.KDBizException
package kd.bos.exception;

public class KDBizException extends KDException {

    public KDBizException(String message) {
        super(message);
    }
}
