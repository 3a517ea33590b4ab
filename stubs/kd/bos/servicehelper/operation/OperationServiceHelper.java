// 平台替身（stand-in）：代替平台的操作服务。提交、审核、反审核由替身自己做（单据状态 B、C、A）；
// 其余操作属于别的应用，由宿主（示例、测试）注册处理器；未注册时结果失败
package kd.bos.servicehelper.operation;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.ORM;

public class OperationServiceHelper {
    private static final Map<String, String> STATUS = Map.of("submit", "B", "audit", "C", "unaudit", "A");
    private static final Map<String, OperationHandler> HANDLERS = new HashMap<>();

    /** 别的应用提供的操作 */
    public interface OperationHandler {
        OperationResult execute(String entityName, Object[] pks, OperateOption option);
    }

    public static void register(String operationKey, OperationHandler handler) {
        HANDLERS.put(operationKey, handler);
    }

    public static OperationResult executeOperate(String operationKey, String entityName, Object[] pks,
                                                 OperateOption option) {
        String status = STATUS.get(operationKey);
        if (status == null) {
            OperationHandler handler = HANDLERS.get(operationKey);
            if (handler != null) {
                return handler.execute(entityName, pks, option);
            }
            OperationResult result = new OperationResult();
            result.setSuccess(false);
            result.setMessage("操作未注册：" + entityName + "." + operationKey);
            return result;
        }
        // The stub only loads the bills, sets billstatus and saves them; the platform's operation
        // service also runs the operation's validators and plugins, which never run here.
        DynamicObject[] bills = ORM.load(pks, EntityMetadataCache.getDataEntityType(entityName));
        for (DynamicObject bill : bills) {
            bill.set("billstatus", status);
        }
        ORM.save(bills);
        OperationResult result = new OperationResult();
        result.setSuccess(bills.length == pks.length);
        if (!result.isSuccess()) {
            result.setMessage("单据不存在：" + entityName);
        }
        return result;
    }
}
