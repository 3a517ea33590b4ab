/*
 * Backfills the deposit-institution fields of entries in t_fbd_intbill_batch_entry using plain
 * SQL. Qualifying rows are copied into maps and the dataset is closed, then their institution ids
 * are looked up in bd_finorginfo. For each matched row, only the empty fields are filled: the type
 * with bd_finorginfo and the name with the institution's name. The filled rows are written by one
 * batched update, and the row counts are recorded in the SyncDataResult.
 */
package kd.tmc.fbp.business.opservice.init;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.constant.DBRouteConst;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.init.ITmcSyncData;
import kd.tmc.fbp.common.init.SyncDataResult;
import kd.tmc.fbp.common.util.EmptyUtil;

public class SuretyBatchIntFinOrgInfoUpdate implements ITmcSyncData {

    private static final Log logger = LogFactory.getLog(SuretyBatchIntFinOrgInfoUpdate.class);
    private static final String BD_FIORGINFO_PROP = "id,name";

    @Override
    public SyncDataResult syncData() {
        SyncDataResult result = new SyncDataResult();
        result.setBeginDate(new Date());
        logger.info("保证金批量预提/收益存款机构数据升级开始============");
        // Selects entries where either field is a single space or null, and keeps ffinorginfoid to
        // look up the institution.
        String sSQL = "select fid,finvestorgtype,ffinorgother,ffinorginfoid "
                + "from t_fbd_intbill_batch_entry "
                + "where finvestorgtype = ' ' or ffinorgother = ' ' or finvestorgtype is null or ffinorgother is null";
        DataSet dataSet = DB.queryDataSet("loanEntity", DBRouteConst.TMC, sSQL, new Object[0]);
        Set<Long> finorginfoIds = new HashSet<>(8);
        List<Map<String, Object>> sureties = new ArrayList<>(8);
        // hasNext is checked first so that an empty result goes to the else branch, which closes
        // the dataset and reports zero successes.
        if (dataSet.hasNext()) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                Long ffinorginfoid = row.getLong("ffinorginfoid");
                finorginfoIds.add(ffinorginfoid);
                // Each row is copied into a map because the dataset is closed before the
                // institutions are loaded.
                Map<String, Object> surety = new HashMap<>(8);
                surety.put("ffinorginfoid", ffinorginfoid);
                surety.put("finvestorgtype", row.get("finvestorgtype"));
                surety.put("ffinorgother", row.get("ffinorgother"));
                surety.put("id", row.get("fid"));
                sureties.add(surety);
            }
            dataSet.close();
            QFilter bdQfilter = new QFilter("id", "in", finorginfoIds);
            DynamicObject[] orgInfos = TmcDataServiceHelper.load("bd_finorginfo", BD_FIORGINFO_PROP, new QFilter[]{bdQfilter});
            // Returns early when none of the referenced institutions exist, and the end date stays
            // unset.
            if (EmptyUtil.isEmpty(orgInfos)) {
                result.setResult(ResManager.loadKDString("没有可更新的数据。", "SuretySettleIntFinOrgInfoUpdate_1", "tmc-fbp-business", new Object[0]));
                return result;
            }
            Map<Long, DynamicObject> orgInfosById = Arrays.stream(orgInfos).collect(Collectors.toMap(k -> k.getLong("id"), v -> v));
            List<Object[]> list = new ArrayList<>(8);
            for (Map<String, Object> surety : sureties) {
                // The key is the Long stored from the row, which matches the Long keys of
                // orgInfosById.
                DynamicObject bdOrg = orgInfosById.get(surety.get("ffinorginfoid"));
                // Skips entries whose institution is unknown, and entries where EmptyUtil finds
                // both fields already filled.
                if (EmptyUtil.isEmpty(bdOrg) || (EmptyUtil.isNoEmpty(surety.get("ffinorgother")) && EmptyUtil.isNoEmpty(surety.get("finvestorgtype")))) {
                    continue;
                }
                // Non-empty values are written back unchanged, e.g. an entry with type null and
                // name B under a known institution becomes (bd_finorginfo, B, fid).
                Object[] param = new Object[]{
                        EmptyUtil.isEmpty(surety.get("finvestorgtype")) ? "bd_finorginfo" : surety.get("finvestorgtype"),
                        EmptyUtil.isEmpty(surety.get("ffinorgother")) ? bdOrg.getString("name") : surety.get("ffinorgother"),
                        surety.get("id")};
                list.add(param);
            }
            // When every entry was skipped there is nothing to update, so no empty batch is sent.
            if (EmptyUtil.isEmpty(list)) {
                result.setResult(ResManager.loadKDString("没有可更新的数据。", "SuretySettleIntFinOrgInfoUpdate_1", "tmc-fbp-business", new Object[0]));
                return result;
            }
            String updateSql = "update t_fbd_intbill_batch_entry set finvestorgtype = ? ,ffinorgother = ? where fid = ?";
            int[] batchResult = DB.executeBatch(DBRouteConst.TMC, updateSql, list);
            result.setEndDate(new Date());

            // A statement counts as a success only when it affected exactly one row, and every
            // other count goes to the fail count.
            long successNum = Arrays.stream(batchResult).filter(r -> r == 1).count();
            int sucNum = (int) successNum;
            result.setSuccessCount(sucNum);
            result.setFailCount(batchResult.length - sucNum);
            result.setResult(ResManager.loadKDString("执行成功。", "SuretyFinOrgInfoUpdate_2", "tmc-fbp-business", new Object[0]));
            logger.info("保证金批量预提/收益存款机构数据升级结束============");
        } else {
            dataSet.close();
            logger.info("no data need upgrade");
            result.setSuccessCount(0);
            result.setResult("no data need upgrade");
            result.setEndDate(new Date());
        }
        return result;
    }

}
