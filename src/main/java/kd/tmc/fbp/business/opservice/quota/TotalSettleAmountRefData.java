/*
 * Sums bank transaction detail amounts, debit plus credit, for each requested finOrg over the
 * request's bizdate range and returns one rate-converted total per finOrg. The date filter is
 * built once and reused in every loop pass; the bank filter changes per finOrg using its set from
 * finOrgIdMap, while the company filter always uses allOrgIds. Each pass queries bei_transdetail,
 * groups by currency, converts both amount columns, then adds them into an amount column for
 * EvalRefDataHelper to total.
 */
package kd.tmc.fbp.business.opservice.quota;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sdk.tmc.tmbrm.extpoint.IEvaluationRefData;
import kd.sdk.tmc.tmbrm.extpoint.bean.RefDataItem;
import kd.sdk.tmc.tmbrm.extpoint.bean.RefDataRequest;
import kd.tmc.fbp.common.helper.AmountTransHelper;
import kd.tmc.fbp.common.helper.EvalRefDataHelper;
import kd.tmc.fbp.common.util.DateUtils;

/**
 * 	收支划转总金额
 */
public class TotalSettleAmountRefData implements IEvaluationRefData {
	/** 收支汇总的金额字段 */
	private static final String[] AMOUNT_FIELDS = new String[] {"debitamount", "creditamount"};
	
	@Override
	public List<RefDataItem> getDataItemValue(RefDataRequest request) {
		List<Long> finOrgIds = request.getFinOrgIds();
		String refIndexNo = request.getKey();
		Long rmbCurrency = 1L;
		Long orgViewId = 8L;
		Map<String, Object> extMap = request.getExtMap();
		List<Long> allOrgIds = (List<Long>) extMap.get("allOrgIds");
		Map<Long, Set<Long>> finOrgIdMap = (Map<Long, Set<Long>>) extMap.get("finOrgIdMap");
		List<RefDataItem> refDataItems = new ArrayList<>(finOrgIds.size());
		QFilter dateFilter = EvalRefDataHelper.getDateFilter("bizdate", request.getFromDate(), request.getToDate());
		for (Long finOrgId : finOrgIds) {
			Set<Long> allFinOrgIds = finOrgIdMap.get(finOrgId);
			QFilter[] filters = new QFilter[] {
					new QFilter("bank.id", "in", allFinOrgIds),
					new QFilter("company.id", "in", allOrgIds),
					dateFilter
			};
			DataSet transDetailDs = QueryServiceHelper.queryDataSet(TotalSettleAmountRefData.class.getName(),
					"bei_transdetail", "currency, debitamount, creditamount", filters, null);
			
			// Grouping by currency leaves one row per currency, so each row's two sums share a
			// single currency for the rate conversion that follows.
			DataSet rows = transDetailDs.groupBy(new String[]{"currency"}).sum("debitamount").sum("creditamount").finish();
			// 汇率转换
			DataSet rateDataSet = AmountTransHelper.tranDataSetRate(rows, orgViewId,
					rmbCurrency, "currency", new HashSet<>(Arrays.asList(AMOUNT_FIELDS)),
					DateUtils.getCurrentDate());
			// 转换计算
			rateDataSet = rateDataSet.updateFields(AMOUNT_FIELDS, EvalRefDataHelper.calcFieldExpress(AMOUNT_FIELDS));
			// For example, a currency row with converted debitamount 100 and creditamount 50 gets
			// amount 150, so incoming and outgoing flows both add to the total rather than
			// offsetting each other.
			rateDataSet = rateDataSet.addField("debitamount + creditamount", "amount");
			refDataItems.add(new RefDataItem(finOrgId, refIndexNo, EvalRefDataHelper.getTotalAmount(rateDataSet)));
		}
		return refDataItems;
	}
}
