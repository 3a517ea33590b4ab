/*
 * Totals credit usage, converted by exchange rate, against audited credit limits held with each
 * requested finOrg's banks. Each loop pass selects the limits whose bank is a bd_finorginfo entry
 * in that finOrg's set and whose org is in allOrgIds, then joins them with credit usage filtered
 * only by startdate. The joined usage is regrouped by currency, rate-converted, adjusted through
 * EvalRefDataHelper's field expression and totalled into one RefDataItem per finOrg.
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
 * 	开证占用总额度
 */
public class TotalUseLetterLimitRefData implements IEvaluationRefData {
	/** 额度使用汇总的金额字段 */
	private static final String[] AMOUNT_FIELD = new String[] {"amount"};
	
	@Override
	public List<RefDataItem> getDataItemValue(RefDataRequest request) {
		List<Long> finOrgIds = request.getFinOrgIds();
		Long orgViewId = 8L;
		Long rmbCurrencyId = 1L;
		Map<String, Object> extMap = request.getExtMap();
		List<Long> allOrgIds = (List<Long>) extMap.get("allOrgIds");
		Map<Long, Set<Long>> finOrgIdMap = (Map<Long, Set<Long>>) extMap.get("finOrgIdMap");
		String refIndexNo = request.getKey();
		List<RefDataItem> refDataItems = new ArrayList<>(finOrgIds.size());
		QFilter dateFilter = EvalRefDataHelper.getDateFilter("startdate", request.getFromDate(), request.getToDate());
		
		for (Long finOrgId : finOrgIds) {
			Set<Long> allFinOrgIds = finOrgIdMap.get(finOrgId);
			QFilter[] filters = new QFilter[] {
					new QFilter("banktype", "=", "bd_finorginfo"),
					new QFilter("bank.id", "in", allFinOrgIds),
					new QFilter("status", "=", BillStatusEnum.AUDIT.getValue()),
					new QFilter("org.id", "in", allOrgIds)
			};
			DataSet limitDataSet = QueryServiceHelper.queryDataSet(TotalUseLetterLimitRefData.class.getName(),
					"cfm_creditlimit", "id,bank.id as bank", filters, null);
			
			// This query depends only on the date range, so it returns the same rows in every
			// pass; the join below is what restricts it to the current finOrg's limits.
			DataSet yearUse = QueryServiceHelper.queryDataSet(TotalUseLetterLimitRefData.class.getName(), "cfm_credituse",
							"creditlimit,currency,amount", dateFilter.toArray(), null)
					.groupBy(new String[]{"creditlimit", "currency"}).sum("amount").finish();
			
			// For example, limit A has uses of 100 and 50 in one currency and limit B has 30 in
			// that currency; the first grouping gives A 150 and B 30, the join keeps both if both
			// are selected limits, and the regrouping gives one row of 180 for that currency.
			DataSet rows = limitDataSet.join(yearUse).on("id", "creditlimit")
					.select(new String[]{"bank"}, new String[]{"currency", "amount"}).finish()
					.groupBy(new String[]{"currency"}).sum("amount").finish();
			// 汇率转换
			DataSet transRateDs = AmountTransHelper.tranDataSetRate(rows, orgViewId,
					rmbCurrencyId, "currency", Collections.singleton("amount"),
					DateUtils.getCurrentDate());
			// 转换计算
			transRateDs = transRateDs.updateFields(AMOUNT_FIELD, EvalRefDataHelper.calcFieldExpress(AMOUNT_FIELD));
			refDataItems.add(new RefDataItem(finOrgId, refIndexNo, EvalRefDataHelper.getTotalAmount(transRateDs)));
		}
		return refDataItems;
	}
}
