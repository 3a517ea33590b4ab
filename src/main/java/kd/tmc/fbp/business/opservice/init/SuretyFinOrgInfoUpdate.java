/*
 * Backfills the deposit-institution fields of surety deposit records. Rows from fbd_suretybill
 * with a null or single-space investorgtype or finorgother are matched to bd_finorginfo by
 * finorginfo. Each matched row gets the type bd_finorginfo and, if its name is empty, the
 * institution's name. All read rows are then written to t_fbd_suretybill_F by one batched SQL
 * update, and the row counts fill the SyncDataResult.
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

/**
 * 类名:保证金存入单数据升级
 * 描述:将保证金存入单的存款机构类型升级为基础资料
 */
public class SuretyFinOrgInfoUpdate implements ITmcSyncData {

    private static final Log logger = LogFactory.getLog(SuretyFinOrgInfoUpdate.class);
    /**
     * Lists the fields read for each record; the same names are later read and set in memory
     * before being copied into the SQL parameters.
     */
    private static final String SURETY_PROP = "id,finorginfo,finorgother,investorgtype";
    private static final String BD_FIORGINFO_PROP = "id,name";

    @Override
    public SyncDataResult syncData() {
        SyncDataResult result = new SyncDataResult();
        result.setBeginDate(new Date());
        logger.info("保证金存入单存款机构数据升级开始============");
        QFilter orgTypeFilter = new QFilter("investorgtype", "is null", null)
                .or("investorgtype", "=", " ").or("finorgother", "is null", null)
                .or("finorgother", "=", " ");
        DynamicObjectCollection suretys = QueryServiceHelper.query("fbd_suretybill", SURETY_PROP,
                new QFilter[]{orgTypeFilter});
        // With no qualifying rows, returns at once with only the begin date and the message set.
        if (EmptyUtil.isEmpty(suretys)) {
            result.setResult(ResManager.loadKDString("没有可更新的数据。", "SuretyFinOrgInfoUpdate_1", "tmc-fbp-business", new Object[0]));
            return result;
        }
        // A Set keeps each referenced institution id once in the in-filter.
        Set<Object> finorginfoIds = suretys.stream().map(entry -> entry.get("finorginfo")).collect(Collectors.toSet());
        QFilter bdQfilter = new QFilter("id", "in", finorginfoIds);
        DynamicObject[] orgInfos = TmcDataServiceHelper.load("bd_finorginfo", BD_FIORGINFO_PROP, new QFilter[]{bdQfilter});
        Map<Long, DynamicObject> orgInfosById = Arrays.stream(orgInfos).collect(Collectors.toMap(k -> k.getLong("id"), v -> v));
        // Emptiness is checked on the map built from the loaded array, and if no institution
        // matched, nothing is written.
        if (EmptyUtil.isEmpty(orgInfosById)) {
            result.setResult(ResManager.loadKDString("没有可更新的数据。", "SuretyFinOrgInfoUpdate_1", "tmc-fbp-business", new Object[0]));
            return result;
        }
        for (DynamicObject surety : suretys) {
            DynamicObject bdOrg = orgInfosById.get(surety.getLong("finorginfo"));
            // Unmatched rows keep the values they were read with, yet they still go into the
            // batch.
            if (EmptyUtil.isEmpty(bdOrg)) {
                continue;
            }
            surety.set("investorgtype", "bd_finorginfo");
            // Only an empty finorgother takes the institution name, and an existing one stays.
            if (EmptyUtil.isEmpty(surety.get("finorgother"))) {
                surety.set("finorgother", bdOrg.getString("name"));
            }
        }

        List<Object[]> list = new ArrayList<>(suretys.size());
        for (DynamicObject dynamicObject : suretys) {
            // Values are in placeholder order: type, then name, then id.
            Object[] param = new Object[]{dynamicObject.getString("investorgtype"), dynamicObject.getString("finorgother"), dynamicObject.getLong("id")};
            list.add(param);
        }
        String updateSql = "update t_fbd_suretybill_F set finvestorgtype = ? ,ffinorgother = ? where fid = ?";
        int[] batchResult = DB.executeBatch(DBRouteConst.TMC, updateSql, list);
        result.setEndDate(new Date());

        // Successes are statements that affected exactly one row, e.g. [1, 0, 1] gives 2 successes
        // and 1 failure.
        long successNum = Arrays.stream(batchResult).filter(r -> r == 1).count();
        int sucNum = (int) successNum;
        result.setSuccessCount(sucNum);
        result.setFailCount(batchResult.length - sucNum);
        result.setResult(ResManager.loadKDString("执行成功。", "SuretyFinOrgInfoUpdate_2", "tmc-fbp-business", new Object[0]));
        logger.info("保证金存入单存款机构数据升级结束============");
        return result;
    }
}
