/*
 * Sets the current-account frozen flag on fbd_suretybill records according to whether a settlement
 * account is set, in two passes. First, records whose settleaccount is 0 and whose flag is '0' are
 * loaded, switched to '1' and saved. Then records with a nonzero settleaccount and a flag of '1'
 * are switched to '0' and saved. Successes are the objects that save returns across both passes,
 * and failures are the loaded records minus the saved ones.
 */
package kd.tmc.fbp.business.opservice.init;

import java.util.Arrays;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.init.ITmcSyncData;
import kd.tmc.fbp.common.init.SyncDataResult;

/**
 * 类名:保证金活期账户冻结 数据升级
 * 描述:按结算账户是否为空升级保证金单的活期账户冻结标识(0.否 1.是)
 */

public class SuretyIsFinAcctFrozenUpdateService implements ITmcSyncData {

    private static final Log logger = LogFactory.getLog(SuretyIsFinAcctFrozenUpdateService.class);

    @Override
    public SyncDataResult syncData() throws KDException {
        SyncDataResult result = new SyncDataResult();
        result.setBeginDate(new Date());
        logger.info("保证金【活期账户冻结】升级为“是”开始============");

        // A settleaccount of 0 is treated as empty, and only records not yet flagged are loaded,
        // so a rerun skips records already set.
        DynamicObject[] acctNull = TmcDataServiceHelper.load("fbd_suretybill", String.join(",",
                "settleaccount", "isfinaccountfrozen"), new QFilter[]{new QFilter("settleaccount", "=", 0L)
                .and("isfinaccountfrozen", "=", '0')});

        Arrays.stream(acctNull).forEach(d -> d.set("isfinaccountfrozen", '1'));
        Object[] acctNullRs = SaveServiceHelper.save(acctNull);

        // Failures are inferred when save returns fewer objects than were loaded: 10 loaded and 8
        // returned counts 2 failed.
        int acctNullFailCount = acctNull.length - acctNullRs.length;
        logger.info("-----保证金【活期账户冻结】升级为“是”完成------更新结果：成功【" + acctNullRs.length + "】条，失败【"
                + acctNullFailCount + "】条");


        logger.info("保证金【活期账户冻结】升级为“否”开始============");
        DynamicObject[] acctNotNull = TmcDataServiceHelper.load("fbd_suretybill", String.join(",",
                "settleaccount", "isfinaccountfrozen"), new QFilter[]{new QFilter("settleaccount", "!=", 0L)
                .and("isfinaccountfrozen", "=", '1')});

        Arrays.stream(acctNotNull).forEach(d -> d.set("isfinaccountfrozen", '0'));
        Object[] acctNotNullRs = SaveServiceHelper.save(acctNotNull);

        result.setEndDate(new Date());
        int successNum = acctNullRs.length + acctNotNullRs.length;
        result.setSuccessCount(successNum);
        int acctNotNullFailCount = acctNotNull.length - acctNotNullRs.length;

        //失败
        int failNum = (acctNull.length + acctNotNull.length) - successNum;
        result.setFailCount(failNum);
        logger.info("-----保证金【活期账户冻结】升级为“否”完成------更新结果：成功【" + acctNotNullRs.length + "】条，失败："
                + "【" + acctNotNullFailCount + "】条");

        result.setResult("success:[" + successNum + "],fail[" + failNum + "]");
        result.setEndDate(new Date());
        return result;
    }
}
