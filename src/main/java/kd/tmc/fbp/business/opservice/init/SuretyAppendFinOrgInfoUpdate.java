/*
 * Backfills the deposit-institution fields of surety append records. Rows whose investorgtype or
 * finorgother is null or a single space are read, and their finorginfo ids are looked up in
 * bd_finorginfo. Each matched row gets the type bd_finorginfo and, if its name is empty, the
 * institution's name. All read rows are written back by one batched SQL update on
 * t_fbd_surety_append, and the SyncDataResult records the times, the success and failure counts
 * and a message.
 */
package kd.tmc.fbp.business.opservice.init;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.constant.DBRouteConst;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.init.ITmcSyncData;
import kd.tmc.fbp.common.init.SyncDataResult;
import kd.tmc.fbp.common.util.EmptyUtil;

public class SuretyAppendFinOrgInfoUpdate implements ITmcSyncData {


    private static final Log logger = LogFactory.getLog(SuretyAppendFinOrgInfoUpdate.class);
    private static final String SURETY_PROP = "id,finorginfo,finorgother,investorgtype";
    private static final String BD_FIORGINFO_PROP = "id,name";
    @Override
    public SyncDataResult syncData() {
        SyncDataResult result = new SyncDataResult();
        result.setBeginDate(new Date());
        logger.info("保证金追加单存款机构数据升级开始============");
        // A row qualifies if either field is null or exactly one space, so rows missing only the
        // name are included too.
        QFilter orgTypeFilter = new QFilter("investorgtype", "is null", null)
                .or("investorgtype", "=", " ")
                .or("finorgother", "is null", null)
                .or("finorgother", "=", " ");
        DynamicObjectCollection suretyAppends = QueryServiceHelper.query("fbd_surety_append", SURETY_PROP, new QFilter[]{orgTypeFilter});
        if (EmptyUtil.isNoEmpty(suretyAppends)) {
            // Holds each referenced institution id once, so each institution is loaded once.
            Set<Object> finorginfoIds = suretyAppends.stream().map(entry -> entry.get("finorginfo")).collect(Collectors.toSet());
            QFilter bdQfilter = new QFilter("id", "in", finorginfoIds);
            DynamicObject[] orgInfos = TmcDataServiceHelper.load("bd_finorginfo", BD_FIORGINFO_PROP, new QFilter[]{bdQfilter});
            // When none of the referenced institutions exist, returns here with only the begin
            // date and the message set.
            if (EmptyUtil.isEmpty(orgInfos)) {
                result.setResult(ResManager.loadKDString("没有可更新的数据。", "SuretyAppendFinOrgInfoUpdate_1", "tmc-fbp-business", new Object[0]));
                return result;
            }
            Map<Long, DynamicObject> orgInfosById = Arrays.stream(orgInfos).collect(Collectors.toMap(k -> k.getLong("id"), v -> v));
            for (DynamicObject suretyAppend : suretyAppends) {
                DynamicObject bdOrg = orgInfosById.get(suretyAppend.getLong("finorginfo"));
                // Rows whose institution was not found keep the values they were read with, but
                // they still go into the batch below.
                if (EmptyUtil.isEmpty(bdOrg)) {
                    continue;
                }
                suretyAppend.set("investorgtype", "bd_finorginfo");
                // An existing finorgother is kept and only an empty one is filled, e.g.
                // institution 100 named A turns (null, null) into (bd_finorginfo, A).
                if (EmptyUtil.isEmpty(suretyAppend.get("finorgother"))) {
                    suretyAppend.set("finorgother", bdOrg.getString("name"));
                }
            }

            List<Object[]> list = new ArrayList<>(suretyAppends.size());
            for (DynamicObject dynamicObject : suretyAppends) {
                // Parameter order must match the placeholders: type, then name, then id for the
                // where clause.
                Object[] param = new Object[]{dynamicObject.getString("investorgtype"), dynamicObject.getString("finorgother"), dynamicObject.getLong("id")};
                list.add(param);
            }
            String updateSql = "update t_fbd_surety_append set finvestorgtype = ? ,ffinorgother = ? where fid = ?";
            int[] batchResult = DB.executeBatch(DBRouteConst.TMC, updateSql, list);
            result.setEndDate(new Date());

            // Only statements that touched exactly one row count as successes, so a result of [1,
            // 1, 0] gives 2 successes and 1 failure.
            long successNum = Arrays.stream(batchResult).filter(r -> r == 1).count();
            int sucNum = (int) successNum;
            result.setSuccessCount(sucNum);
            result.setFailCount(batchResult.length - sucNum);
            result.setResult(ResManager.loadKDString("执行成功。", "SuretyAppendFinOrgInfoUpdate_2", "tmc-fbp-business", new Object[0]));
        } else {
            logger.info("no data need upgrade");
            result.setSuccessCount(0);
            result.setResult("no data need upgrade");
            result.setEndDate(new Date());
        }
        logger.info("保证金追加单存款机构数据升级结束============");
        return result;
    }

    /**
     * 将追加单的存款机构类型更新为基础资料存款机构
     */
    private boolean updateFinOrgType(SyncDataResult result) {
        QFilter filter = new QFilter("investorgtype", "is null", null)
                .or("investorgtype", "=", " ");
        DynamicObject[] suretyBillsOrgType = TmcDataServiceHelper.load("fbd_surety_append", SURETY_PROP, new QFilter[]{filter});
        if (EmptyUtil.isEmpty(suretyBillsOrgType)) {
            result.setResult(ResManager.loadKDString("没有可更新的数据。", "SuretyAppendFinOrgInfoUpdate_1", "tmc-fbp-business", new Object[0]));
            return false;
        }
        for (DynamicObject dynamicObject : suretyBillsOrgType) {
            dynamicObject.set("investorgtype", "bd_finorginfo");
        }
        TmcDataServiceHelper.save(suretyBillsOrgType);
        return true;
    }
}
