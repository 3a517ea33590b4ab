/*
 * Undoes the audit effects on fee bills when business bills are un-audited. Link-generated fee
 * bills whose rows have no write-back status are set back to saved status. In fee bills holding
 * write-back share rows for these bills, those rows are marked unaudited and their amounts are
 * added back to the unpaid amount. Both queries filter by the set of un-audited bill ids and split
 * rows on whether srcstatus is in ENTRY_SRCSTATUS_VALUE.
 */
package kd.tmc.fbp.business.opservice.feedetail;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.FeeDetailSrcBillStatusEnum;
import kd.tmc.fbp.common.enums.FeeSourceEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.property.FeeDetailBillProp;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 *反审核操作处理服务类
 */
public class FeeDetailUnAuditService extends AbstractTmcBizOppService {


    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("billno");
        selector.add("id");
        selector.add("feedetail");
        return selector;
    }

    @Override
    public void process(DynamicObject[] dynamicObjects) throws KDException {
        //将关联手续费登记单置为暂存状态
        Set<Long> cfmBizBillIds = Arrays.stream(dynamicObjects).map(o -> o.getLong("id")).collect(Collectors.toSet());
        // This first filter excludes write-back share rows, so it matches only fee bills generated
        // from the business bill's own detail rows.
        QFilter feeHandFilter = new QFilter("entry.srcbillid", "in",cfmBizBillIds)
                .and("feesource", "=", FeeSourceEnum.LINKGEN.getValue())
                .and("entry.srcstatus", "not in", FeeDetailBillProp.ENTRY_SRCSTATUS_VALUE);
        DynamicObject[] feeBills = TmcDataServiceHelper.load("cfm_feebill","id,billstatus", new QFilter[]{feeHandFilter});
        if(EmptyUtil.isNoEmpty(feeBills)){
            for (DynamicObject feeBill:feeBills){
                feeBill.set("billstatus", BillStatusEnum.SAVE.getValue());
            }
            SaveServiceHelper.save(feeBills);
        }
        //将关联手续费明结单更新状态
        QFilter qFilter = new QFilter("entry.srcbillid", "in",cfmBizBillIds);
        qFilter.and("entry.srcstatus", "in", FeeDetailBillProp.ENTRY_SRCSTATUS_VALUE);
        // Fee bills of the second kind are loaded with their rows, so rows from other business
        // bills are skipped in the loop below.
        DynamicObject[] updateFeeBills = TmcDataServiceHelper.load("cfm_feebill", "id,enpayamt,payamt,entry.srcbillid,entry.srcstatus,entry.feedetailamt", qFilter.toArray());
        for (DynamicObject feeBill : updateFeeBills) {
            DynamicObjectCollection entrys = feeBill.getDynamicObjectCollection("entry");
            BigDecimal enPayAmt = feeBill.getBigDecimal("enpayamt");
            //明细分录行
            for (DynamicObject row : entrys) {
                // Only rows of the un-audited bills that carry a status are reset, and each one's
                // amount is returned to the unpaid total. For example, enpayamt 700 plus a 300 row
                // gives 1000.
                if(cfmBizBillIds.contains(row.getLong("srcbillid")) && EmptyUtil.isNoEmpty(row.getString("srcstatus"))){
                    row.set("srcstatus", FeeDetailSrcBillStatusEnum.NOAUDIT.getValue());
                    BigDecimal payAmt = row.getBigDecimal("feedetailamt");
                    enPayAmt = enPayAmt.add(payAmt);
                }
            }
            feeBill.set("enpayamt", enPayAmt);
        }
        // The save runs even when no fee bill matched, and the array is then empty.
        SaveServiceHelper.save(updateFeeBills);
    }

}
