/*
 * Supplies one evaluation reference value per financial organization: the total of audited,
 * unclosed credit limits granted by that organization's banks to the organizations in scope,
 * converted into one currency. For each requested id, the bank ids come from finOrgIdMap and the
 * organization scope from allOrgIds, both read from the request's extension map. The rows are
 * summed per currency, converted at the current date's rate, summed again and wrapped in a
 * RefDataItem under the request key.
 */
package kd.tmc.fbp.business.opservice.quota;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sdk.tmc.tmbrm.extpoint.IEvaluationRefData;
import kd.sdk.tmc.tmbrm.extpoint.bean.RefDataItem;
import kd.sdk.tmc.tmbrm.extpoint.bean.RefDataRequest;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.AmountTransHelper;
import kd.tmc.fbp.common.helper.EvalRefDataHelper;
import kd.tmc.fbp.common.util.DateUtils;

/**
 * @Description 授信总额取值
 */
public class TotalCreditAmountRefData implements IEvaluationRefData {

    /**
     * This one-column list is used both as the field to overwrite and as the input for building
     * that field's conversion expression.
     */
    private static final String[] AMOUNT_FIELD = { "amount" };

    @SuppressWarnings("unchecked")
    @Override
    public List<RefDataItem> getDataItemValue(RefDataRequest request) {

        List<Long> finOrgIds = request.getFinOrgIds();

        Long orgViewId = 8L;
        Long rmbCurrencyId = 1L; //人民币
        Map<String, Object> extMap = request.getExtMap();
        // Both extension-map entries are required: if finOrgIdMap is missing, the get inside the
        // loop throws a NullPointerException.
        List<Long> allOrgIds = (List<Long>) extMap.get("allOrgIds");
        Map<Long, Set<Long>> finOrgIdMap = (Map<Long, Set<Long>>) extMap.get("finOrgIdMap");
        String refIndexNo = request.getKey();

        List<RefDataItem> refDataItems = new ArrayList<>(finOrgIds.size());

        for (Long finOrgId : finOrgIds) {
            Set<Long> allFinOrgIds = finOrgIdMap.get(finOrgId);

            // 状态为已审核，授信方为金融机构，银行为指定金融机构，组织在范围内，未关闭的数据
            QFilter[] filters = new QFilter[] { new QFilter("banktype", "=", "bd_finorginfo"),
                    new QFilter("bank.id", "in", allFinOrgIds), new QFilter("status", "=", BillStatusEnum.AUDIT.getValue()),
                    new QFilter("org.id", "in", allOrgIds), new QFilter("isclose", "=", "0") };

            // Each limit contributes its totalamt. Summing per currency first means the conversion
            // handles one row per currency rather than one row per limit.
            DataSet ds = QueryServiceHelper.queryDataSet(TotalCreditAmountRefData.class.getName(), "cfm_creditlimit", "currency,totalamt as amount", filters,
                    null);

            // 分组、累加
            DataSet groupDs = ds.groupBy(new String[] { "currency" }).sum("amount").finish();
            // 折算
            DataSet transRateDs = AmountTransHelper.tranDataSetRate(groupDs, orgViewId, rmbCurrencyId, "currency", Collections.singleton("amount"),
                    DateUtils.getCurrentDate());

            // 计算折算后金额并汇总
            transRateDs = transRateDs.updateFields(AMOUNT_FIELD, EvalRefDataHelper.calcFieldExpress(AMOUNT_FIELD));
            // Adds one item per requested id, in request order, so the result size always equals
            // finOrgIds.size().
            refDataItems.add(new RefDataItem(finOrgId, refIndexNo, EvalRefDataHelper.getTotalAmount(transRateDs)));
        }

        return refDataItems;
    }
}
