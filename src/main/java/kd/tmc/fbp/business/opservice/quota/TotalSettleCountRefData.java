/*
 * Counts bank transaction detail rows for each requested finOrg whose bank is in that finOrg's set
 * from finOrgIdMap, whose company is in allOrgIds and whose bizdate falls in the request's range.
 * One date filter is shared by every loop pass, and each finOrg yields one RefDataItem holding its
 * row count as a string.
 */
package kd.tmc.fbp.business.opservice.quota;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sdk.tmc.tmbrm.extpoint.IEvaluationRefData;
import kd.sdk.tmc.tmbrm.extpoint.bean.RefDataItem;
import kd.sdk.tmc.tmbrm.extpoint.bean.RefDataRequest;
import kd.tmc.fbp.common.helper.EvalRefDataHelper;

/**
 *	收支划转总收支笔数 
 */
public class TotalSettleCountRefData implements IEvaluationRefData {
	
	@Override
	public List<RefDataItem> getDataItemValue(RefDataRequest request) {
		List<Long> finOrgIds = request.getFinOrgIds();
		Map<String, Object> extMap = request.getExtMap();
		List<Long> allOrgIds = (List<Long>) extMap.get("allOrgIds");
		Map<Long, Set<Long>> finOrgIdMap = (Map<Long, Set<Long>>) extMap.get("finOrgIdMap");
		String refIndexNo = request.getKey();
		List<RefDataItem> refDataItems = new ArrayList<>(finOrgIds.size());
		QFilter dateFilter = EvalRefDataHelper.getDateFilter("bizdate", request.getFromDate(), request.getToDate());
		for (Long finOrgId : finOrgIds) {
			Set<Long> allFinOrgIds = finOrgIdMap.get(finOrgId);
			QFilter[] filters = new QFilter[] {
					new QFilter("bank.id", "in", allFinOrgIds),
					new QFilter("company.id", "in", allOrgIds),
					dateFilter
			};
			DynamicObjectCollection transDetails = QueryServiceHelper.query("bei_transdetail",
					"bank, debitamount, creditamount", filters);
			// Only the number of returned rows is used and the selected columns are never read, so
			// a finOrg with no matching transactions reports "0".
			refDataItems.add(new RefDataItem(finOrgId, refIndexNo, String.valueOf(transDetails.size())));
		}
		return refDataItems;
	}
}
