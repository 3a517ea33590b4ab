package kd.tmc.fbp.common.errorcode;

import kd.bos.exception.ErrorCode;

/**
 * 资金云错误码
 */
public class TmcErrorCode {

    /** 通用错误，消息原样透出 */
    public static final ErrorCode COMMON = new ErrorCode("tmc.common", "%s");
}
