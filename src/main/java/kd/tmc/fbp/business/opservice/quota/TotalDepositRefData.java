/*
 * Computes, for each requested finOrg, the total deposit principal held during the request's date
 * range, converted by exchange rate and summed into one amount. getDataItemValue builds two
 * audited-bill filters, one for finance subscriptions dated by valuedate and one for deposits
 * dated by intdate, plus a single date row, and passes them to InvestCommonHelper to fetch the
 * combined view. Both filters share the trade-channel rule and the overlap-with-period date rule
 * from the private helpers. The rows are reduced to avgprinciple per currency, rate-converted,
 * adjusted by EvalRefDataHelper's field expression and totalled into one RefDataItem per finOrg,
 * in the order of the input ids.
 */
package kd.tmc.fbp.business.opservice.quota;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.sdk.tmc.tmbrm.extpoint.IEvaluationRefData;
import kd.sdk.tmc.tmbrm.extpoint.bean.RefDataItem;
import kd.sdk.tmc.tmbrm.extpoint.bean.RefDataRequest;
import kd.tmc.fbp.common.enums.BeBillStatusEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.InvestTypeEnum;
import kd.tmc.fbp.common.helper.AmountTransHelper;
import kd.tmc.fbp.common.helper.EvalRefDataHelper;
import kd.tmc.fbp.common.helper.InvestCommonHelper;
import kd.tmc.fbp.common.model.tda.invest.InvestRequest;
import kd.tmc.fbp.common.util.DateUtils;

/**
 * 	存款总金额
 */
public class TotalDepositRefData implements IEvaluationRefData {
	/** 存单汇总的金额字段 */
	private static final String[] AMOUNT_FIELD = new String[] {"amount"};
	/**
	 * Only deposits whose variety has one of these four invest types pass getDepositFilter; the
	 * finance subscription filter does not use this list.
	 */
	private static final List<String> INVESTTYPELIST = Arrays.asList(InvestTypeEnum.notice.getValue(),
			InvestTypeEnum.fixed.getValue(),
			InvestTypeEnum.structure.getValue(),
			InvestTypeEnum.huge.getValue());
	
	@Override
	public List<RefDataItem> getDataItemValue(RefDataRequest request) {
		Map<String, Object> extMap = request.getExtMap();
		List<Long> allOrgIds = (List<Long>) extMap.get("allOrgIds");
		Map<Long, Set<Long>> finOrgIdMap = (Map<Long, Set<Long>>) extMap.get("finOrgIdMap");
		List<Long> finOrgIds = request.getFinOrgIds();
		String refIndexNo = request.getKey();
		Date currentDate = DateUtils.getCurrentDate();
		List<RefDataItem> refDataItems = new ArrayList<>(finOrgIds.size());
		for (Long finOrgId : finOrgIds) {
			// computeIfAbsent puts an empty set into the caller's finOrgIdMap for any finOrg id it
			// lacks, so the shared map grows as a side effect and later lookups find that entry.
			Set<Long> allFinOrgIds = finOrgIdMap.computeIfAbsent(finOrgId, t -> new HashSet<>(16));
			DepositParam depositParam = new DepositParam(request.getFromDate(), request.getToDate(), allOrgIds, new ArrayList<>(allFinOrgIds));
			InvestRequest investRequest = new InvestRequest(TotalDepositRefData.class.getName(), currentDate, 0L, 8L, getDateList(depositParam),
					getFinSubscribeFilter(depositParam), getDepositFilter(depositParam));
			// avgprinciple is renamed to amount so that the grouping, the rate conversion and the
			// field update all work on the one column named in AMOUNT_FIELD.
			DataSet investDs = InvestCommonHelper.getAllViewData(investRequest).select("avgprinciple amount, currency");
			DataSet resultDs = investDs.groupBy(new String[]{"currency"}).sum("amount").finish();
			resultDs = AmountTransHelper
					.tranDataSetRate(resultDs, 8L, 1L, "currency", Collections.singleton("amount"), DateUtils.getCurrentDate());
			// 转换计算
			resultDs = resultDs.updateFields(AMOUNT_FIELD, EvalRefDataHelper.calcFieldExpress(AMOUNT_FIELD));
			refDataItems.add(new RefDataItem(finOrgId, refIndexNo, EvalRefDataHelper.getTotalAmount(resultDs)));
		}
		return refDataItems;
	}
	
	private List<Object[]> getDateList(DepositParam param) {
		List<Object[]> resList = new ArrayList<>(10);
		// One row covers the whole requested range, so the helper is asked about a single period
		// rather than a series of dates.
		resList.add(new Object[]{param.getFromDate(), param.getToDate(), "Y"});
		return resList;
	}
	private QFilter getFinSubscribeFilter(DepositParam param) {
		QFilter filter = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue());
		filter.and(new QFilter("finservicestatus", "!=", "subscribe_ing"));
		appendTradechannelFilter(filter);
		
		filter.and(getDateFilter(param.getFromDate(), param.getToDate(), "valuedate"));
		filter.and(new QFilter("org.id", "in", param.getAllSubOrgIds()));
		filter.and(new QFilter("finorginfo.id", "in", param.getAllFinOrgIds()));
		return filter;
	}
	
	private QFilter getDepositFilter(DepositParam param) {
		QFilter filter = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue());
		filter.and(new QFilter("investvarieties.investtype", "in", INVESTTYPELIST));
		filter.and(new QFilter("bizstatus", "!=", "subscribe_ing"));
		appendTradechannelFilter(filter);
		filter.and(getDateFilter(param.getFromDate(), param.getToDate(), "intdate"));
		filter.and(new QFilter("org", "in", param.getAllSubOrgIds()));
		filter.and(new QFilter("finorginfo.id", "in", param.getAllFinOrgIds()));
		return filter;
	}
	
	private void appendTradechannelFilter(QFilter qFilter) {
		// 线下投资始终占用，线上投资需满足银企状态条件才进行占用
		qFilter.and(QFilter.of("((tradechannel = ? AND bebankstatus = ?) OR tradechannel = ?)",
				"online", BeBillStatusEnum.TS.getValue(), "offline"));
	}
	
	/**
	 * A bill counts when it overlaps the period: it started on or before the end date and was
	 * either never cleared or cleared strictly after the start date. For a period from day 10 to
	 * day 20, a deposit started on day 5 and cleared on day 12 counts, one cleared on day 10 does
	 * not, and one started on day 21 does not.
	 */
	private QFilter getDateFilter(Date queryStartDate, Date queryEndDate, String intdateName) {
		// 存单计算时间段内的的金额
		//在时间段结束前起息的
		QFilter dateFilter = new QFilter(intdateName, "<=", queryEndDate);
		//未兑付或在时间段开始后兑付的
		QFilter clearDateFilter = QFilter.isNull("cleardate").or(new QFilter("cleardate", ">", queryStartDate));
		//与该时段有交集的
		return dateFilter.and(clearDateFilter);
	}
	
}
