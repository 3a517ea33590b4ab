/*
 * A business exception whose message is the error code's message used as a format pattern and
 * filled in with args.
 */
package kd.tmc.fbp.common.exception;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;

/**
 * 资金云业务异常
 */
public class TmcBizException extends KDBizException {

    public TmcBizException(ErrorCode code, Object... args) {
        super(String.format(code.getMessage(), args));
    }
}
