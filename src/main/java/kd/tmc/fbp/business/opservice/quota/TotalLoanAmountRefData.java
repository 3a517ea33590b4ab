/*
 * For each financing organisation in the request, sums the amounts of audited loan bills of two
 * kinds: plain loans, matched on creditor, and syndicated loans, matched on a syndicate bank
 * entry. Each kind is queried, grouped by currency, converted through AmountTransHelper at the
 * current date and added to one running total. The result is one RefDataItem per organisation,
 * with that total as a two-decimal string.
 */
package kd.tmc.fbp.business.opservice.quota;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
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
 * 	贷款总金额
 */
public class TotalLoanAmountRefData implements IEvaluationRefData {
	/** 贷款汇总的金额字段 */
	private static final String[] AMOUNT_FIELD = new String[] {"amount"};
	
	@Override
	public List<RefDataItem> getDataItemValue(RefDataRequest request) {
		List<Long> finOrgIds = request.getFinOrgIds();
		String refIndexNo = request.getKey();
		Long orgViewId = 8L;
		Long rmbCurrencyId = 1L;
		Map<String, Object> extMap = request.getExtMap();
		// The ext map must carry allOrgIds and finOrgIdMap; both casts are unchecked.
		List<Long> allOrgIds = (List<Long>) extMap.get("allOrgIds");
		Map<Long, Set<Long>> finOrgIdMap = (Map<Long, Set<Long>>) extMap.get("finOrgIdMap");
		List<RefDataItem> refDataItems = new ArrayList<>(finOrgIds.size());
		// Built once and shared by both queries of every organisation.
		QFilter dateFilter = EvalRefDataHelper.getDateFilter("startintdate", request.getFromDate(), request.getToDate());
		for (Long finOrgId : finOrgIds) {
			Set<Long> allFinOrgIds = finOrgIdMap.get(finOrgId);
			List<QFilter> filters = new ArrayList<>(10);
			filters.add(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()));
			filters.add(new QFilter("loantype", "=", "loan"));
			filters.add(new QFilter("org.id", "in", allOrgIds));
			filters.add(new QFilter("creditor", "in", allFinOrgIds));
			filters.add(dateFilter);
			
			DataSet loanDs = QueryServiceHelper.queryDataSet(TotalLoanAmountRefData.class.getName(), "cfm_loanbill",
					"currency,drawamount as amount", filters.toArray(new QFilter[0]), null);
			// Grouping collapses rows so each currency is converted once; for example, USD bills
			// of 100 and 50 become one USD row of 150.
			loanDs = loanDs.groupBy(new String[]{"currency"}).sum("amount").finish();
			
			DataSet loanRateDs = AmountTransHelper.tranDataSetRate(loanDs, orgViewId, rmbCurrencyId, "currency",
					Collections.singleton("amount"), DateUtils.getCurrentDate());
			// 转换计算
			loanRateDs = loanRateDs.updateFields(AMOUNT_FIELD, EvalRefDataHelper.calcFieldExpress(AMOUNT_FIELD));
			
			// Holds the sum of both loan kinds for this organisation only.
			BigDecimal totalAmount = BigDecimal.ZERO;
			for (Row row : loanRateDs) {
				totalAmount = totalAmount.add(row.getBigDecimal("amount"));
			}
			// Closed once iteration ends, so the dataset is not held while the next query runs.
			loanRateDs.close();
			
			// The list must be cleared, because the query ANDs its filters and loantype cannot
			// equal both "loan" and "sl".
			filters.clear();
			filters.add(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()));
			filters.add(new QFilter("loantype", "=", "sl"));
			filters.add(new QFilter("org.id", "in", allOrgIds));
			filters.add(new QFilter("banksyndicate_entry.e_bank.id", "in", allFinOrgIds));
			filters.add(dateFilter);
			
			DataSet slDs = QueryServiceHelper.queryDataSet(TotalLoanAmountRefData.class.getName(), "cfm_loanbill",
					"currency,banksyndicate_entry.e_shareamount as amount", filters.toArray(new QFilter[0]), null);
			slDs = slDs.groupBy(new String[]{"currency"}).sum("amount").finish();
			
			DataSet slRateDs = AmountTransHelper.tranDataSetRate(slDs, orgViewId, rmbCurrencyId, "currency",
					Collections.singleton("amount"), DateUtils.getCurrentDate());
			// 转换计算
			slRateDs = slRateDs.updateFields(AMOUNT_FIELD, EvalRefDataHelper.calcFieldExpress(AMOUNT_FIELD));
			
			for (Row row : slRateDs) {
				totalAmount = totalAmount.add(row.getBigDecimal("amount"));
			}
			slRateDs.close();
			// Formatting a BigDecimal with %.2f rounds half-up; for example, 1234.567 becomes
			// "1234.57".
			refDataItems.add(new RefDataItem(finOrgId, refIndexNo, String.format("%.2f", totalAmount)));
		}
		return refDataItems;
	}
}
