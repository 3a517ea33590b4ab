// 替身（stand-in）：代替存款应用（cim）的 push2revenue 操作，不属于本模块
package kd.tmc.fbp.example;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * 示例：代替存款应用的 push2revenue（存单下推收益单）操作，由宿主注册
 * <p>每张存单生成一张暂存的收益单（cim_ 开头的存单生成 cim_dptrevenue，否则 ifm_dptrevenue）：
 * 借款单号 = 存单号，来源解活单 id、收益类别取自操作变量；续存（const_operate_var=fromRedeposit）
 * 为 redeposit_revenue，未指定时为 redeem_revenue。作业随后按这些字段查回新收益单。</p>
 */
public class RevenueOperationHandler implements OperationServiceHelper.OperationHandler {

    /**
     * Builds one draft revenue bill for each deposit bill that loads and saves them all in one
     * batch. The result is a success only when every requested key matched a deposit.
     */
    @Override
    public OperationResult execute(String entityName, Object[] pks, OperateOption option) {
        Map<String, String> vars = option.getVariables();
        String revenueEntity = entityName.startsWith("cim_") ? "cim_dptrevenue" : "ifm_dptrevenue";
        // The redeposit flag overrides any revenuesort variable, so
        // const_operate_var=fromRedeposit together with revenuesort=x still gives
        // redeposit_revenue.
        String sort = "fromRedeposit".equals(vars.get("const_operate_var")) ? "redeposit_revenue"
                : vars.getOrDefault("revenuesort", "redeem_revenue");
        DynamicObject[] deposits = ORM.load(pks, EntityMetadataCache.getDataEntityType(entityName));
        List<DynamicObject> revenues = new ArrayList<>();
        for (DynamicObject deposit : deposits) {
            DynamicObject revenue = BusinessDataServiceHelper.newDynamicObject(revenueEntity);
            revenue.set("billno", "SY-" + deposit.getString("billno"));
            revenue.set("billstatus", "A");
            revenue.set("loanbillno", deposit.getString("billno"));
            revenue.set("revenuesort", sort);
            // A missing srcreleaseid is stored as 0. A non-numeric value throws
            // NumberFormatException before anything is saved.
            revenue.set("srcreleaseid", Long.parseLong(vars.getOrDefault("srcreleaseid", "0")));
            revenues.add(revenue);
        }
        // The bills are saved even when some keys matched nothing, so the deposits that were found
        // still get revenue bills while the result reports failure.
        ORM.save(revenues.toArray(new DynamicObject[0]));
        OperationResult result = new OperationResult();
        // A shorter loaded array means some keys matched no deposit; for example, three keys with
        // two deposits found marks the result as failed.
        result.setSuccess(deposits.length == pks.length);
        if (!result.isSuccess()) {
            result.setMessage("存单不存在：" + entityName);
        }
        return result;
    }
}
