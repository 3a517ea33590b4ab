/*
 * Wraps single-bill operations so that a failed operation surfaces as an exception.
 */
package kd.tmc.fbp.common.helper;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * 资金云操作服务：执行单据操作，失败时抛出异常
 */
public class TmcOperateServiceHelper {

    /**
     * 执行单据操作（审核、下推等），操作失败时以结果信息抛出业务异常，调用方只要返回即视为成功
     */
    public static OperationResult execOperate(String operationKey, String entityName, Object[] pks, OperateOption option) {
        OperationResult result = OperationServiceHelper.executeOperate(operationKey, entityName, pks, option);
        // A failure becomes a KDBizException carrying the result message, so callers need not
        // check isSuccess; any result that is returned has succeeded.
        if (!result.isSuccess()) {
            throw new KDBizException(result.getMessage());
        }
        return result;
    }
}
