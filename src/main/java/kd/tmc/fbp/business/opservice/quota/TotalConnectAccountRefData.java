/*
 * Counts, for each requested financial institution, the accounts held at it that also have the
 * bank interface flag set, and returns the count as a string per institution. It matches the
 * bank-account total lookup except for that extra filter, so for the same request and data each
 * value here is no larger than the matching total there.
 */
package kd.tmc.fbp.business.opservice.quota;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.sdk.tmc.tmbrm.extpoint.IEvaluationRefData;
import kd.sdk.tmc.tmbrm.extpoint.bean.RefDataItem;
import kd.sdk.tmc.tmbrm.extpoint.bean.RefDataRequest;

/**
 * @Description 连通账户总数取值
 */
public class TotalConnectAccountRefData implements IEvaluationRefData {

    @SuppressWarnings("unchecked")
    @Override
    public List<RefDataItem> getDataItemValue(RefDataRequest request) {

        List<Long> finOrgIds = request.getFinOrgIds();

        List<RefDataItem> refDataItems = new ArrayList<>(finOrgIds.size());
        String refIndexNo = request.getKey();

        Map<String, Object> extMap = request.getExtMap();
        List<Long> allOrgIds = (List<Long>) extMap.get("allOrgIds");
        Map<Long, Set<Long>> finOrgIdMap = (Map<Long, Set<Long>>) extMap.get("finOrgIdMap");

        for (Long finOrgId : finOrgIds) {
            // Each requested id is widened to the set of institution ids stored for it, so
            // accounts at any of those ids count toward it.
            Set<Long> allFinOrgIds = finOrgIdMap.get(finOrgId);

            // 开户行为指定金融机构，账户的属性为实账户，已开通银企接口
            QFilter[] filters = new QFilter[] { new QFilter("bank", "in", allFinOrgIds), new QFilter("isvirtual", "=", "0"),
                    new QFilter("issetbankinterface", "=", "1"), BaseDataServiceHelper.getBaseDataFilter("am_accountbank", allOrgIds, true) };

            // The try-with-resources block closes the DataSet after counting, once per
            // institution.
            try (DataSet ds = QueryServiceHelper.queryDataSet("TotalConnectAccountRefData", "am_accountbank", "bank", filters, null)) {
                int count = ds.count("bank", false);
                refDataItems.add(new RefDataItem(finOrgId, refIndexNo, String.valueOf(count)));
            }
        }

        return refDataItems;
    }
}
