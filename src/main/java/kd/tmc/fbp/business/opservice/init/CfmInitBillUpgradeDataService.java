/*
 * Fills in missing fields on cfm_initbill bills. syncData runs four steps in order: it computes
 * empty terms from the start and end dates on the bill header, then on each loan entry. Next it
 * sets the creditor type of outgroup bills from the type of their financial institution. Last, it
 * gives each bill that has a header project but no project entry a single entry. The paged steps
 * read 200 bills at a time from the last page down, and the other two pick their bills from raw
 * table rows. The result holds start and end times and a fixed message.
 */
package kd.tmc.fbp.business.opservice.init;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.enums.FinOrgTypeEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.init.ITmcSyncData;
import kd.tmc.fbp.common.init.SyncDataResult;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @description: 融资-期初单升级服务
 */
public class CfmInitBillUpgradeDataService implements ITmcSyncData {

    private static final Log logger = LogFactory.getLog(CfmInitBillUpgradeDataService.class);
    @Override
    public SyncDataResult syncData() {
        // Any exception from a step propagates out before setResult and setEndDate are reached.
        SyncDataResult result = new SyncDataResult();
        result.setBeginDate(new Date());

        // 根据起止日期补齐期限
        this.upgradeTerm();
        this.upgradeLoanTerm();
        // 期初单债权和债务的财务人类型字段，升级
        this.upgradeFinType();
        // 期初单项目分录字段，升级
        this.upgradeProject();

        result.setResult("upgrade success");
        result.setEndDate(new Date());
        return result;
    }

    /**
     * 根据起止日期补齐空的期限
     */
    private void upgradeTerm(){
        logger.info("期限字段升级============");
        // A term counts as missing when it is empty, a single space or null; both dates must also
        // be present so the difference can be computed.
        QFilter tFilter = new QFilter("term","=","")
                .or(new QFilter("term","="," "))
                .or(QFilter.isNull("term"));
        tFilter.and(QFilter.isNotNull("startdate")).and(QFilter.isNotNull("enddate"));
        int totalCnt = TmcDataServiceHelper.count("cfm_initbill",tFilter.toArray());
        int pageSize = 200;
        // Example: 201 bills give 201/200+1 = 2 pages, loaded as index 1 and then index 0. Paging
        // runs backward because filled bills leave the filter, so earlier pages keep their
        // contents.
        int pages = totalCnt / pageSize + 1;
        for (int pageIndex = pages - 1; pageIndex >= 0; pageIndex--){
            DynamicObject[] initBills = TmcDataServiceHelper.load("cfm_initbill",
                    "startdate,enddate,term", new QFilter[]{tFilter}, "id", pageIndex, pageSize);
            if(EmptyUtil.isNoEmpty(initBills)){
                for (DynamicObject initBill : initBills) {
                    // 借款日期
                    Date bizDate = initBill.getDate("startdate");
                    // 到期日期
                    Date expireDate = initBill.getDate("enddate");
                    // The term is the string that DateUtils.getDiff_ymd returns for the start date
                    // and the end date.
                    initBill.set("term",DateUtils.getDiff_ymd(bizDate,expireDate));
                }
                TmcDataServiceHelper.save(initBills);
            }
        }
        logger.info("期限字段升级结束" + totalCnt);

    }

    /**
     * 升级loan提款期限字段
     */
    private void upgradeLoanTerm(){
        logger.info("提款期限字段升级============");
        // The filter tests loan entry fields: the loan term must be empty, a single space or null,
        // and both the expiry date and the loan date must be set.
        QFilter tFilter = new QFilter("loanentry.loanterm","=","")
                .or(new QFilter("loanentry.loanterm","="," "))
                .or(QFilter.isNull("loanentry.loanterm"));
        tFilter.and(QFilter.isNotNull("loanentry.expiredate"))
                .and(QFilter.isNotNull("loanentry.loaddate"));
        // Ids of matching bills are loaded only to count them, because the page count below needs
        // the number of bills.
        DynamicObject[] billDOs = TmcDataServiceHelper.load("cfm_initbill","id",tFilter.toArray());
        // When no bill matches, the step returns before any paged load.
        if(billDOs == null || billDOs.length == 0 ){
            return ;
        }
        int totalCnt = billDOs.length;
        int pageSize = 200;
        int pages = totalCnt / pageSize + 1;
        for (int pageIndex = pages - 1; pageIndex >= 0; pageIndex--){
            DynamicObject[] initBills = TmcDataServiceHelper.load("cfm_initbill",
                    "loanentry.loaddate,loanentry.expiredate,loanentry.loanterm", new QFilter[]{tFilter}, "id", pageIndex, pageSize);
            if(EmptyUtil.isNoEmpty(initBills)){
                for (DynamicObject initBill : initBills) {
                    DynamicObjectCollection entrys =  initBill.getDynamicObjectCollection("loanentry");
                    // Every loaded entry of a bill gets its term recomputed from that entry's own
                    // loan date and expiry date.
                    for (DynamicObject loan : entrys) {

                        // 借款日期
                        Date bizDate = loan.getDate("loaddate");
                        // 到期日期
                        Date expireDate = loan.getDate("expiredate");
                        loan.set("loanterm",DateUtils.getDiff_ymd(bizDate,expireDate));
                    }
                }
                TmcDataServiceHelper.save(initBills);
            }
        }
        logger.info("提款期限字段升级结束" + totalCnt);
    }
    /**
     * 升级期初单的债权和债务的财务人类型字段
     */
    private void upgradeFinType() {
        logger.info("债务人类型字段升级START============");
        // Plain SQL fetches id pairs for bills whose financial institution id is above zero and
        // whose lender nature is outgroup.
        DataSet ds = DB.queryDataSet("upgradeFinType", DBRoute.of("tmc"),
                "select fid, ffinorginfoid from t_cfm_initbill where ffinorginfoid>0 and flendernature ='outgroup'");
        Iterator<Row> it = ds.iterator();
        Set<Long> finIdSet = new HashSet<>(10);
        Map<Long,Set<Long>> finIdToBillIdSetMap = new HashMap<>(10);
        Set<Long> allBillIdSet = new HashSet<>(10);
        while (it.hasNext()) {
            Row row = it.next();
            Long billId = row.getLong("fid");
            allBillIdSet.add(billId);
            Long finId = row.getLong("ffinorginfoid");
            finIdSet.add(finId);
            Set<Long> billIds = finIdToBillIdSetMap.get(finId);
            if(billIds==null){
                billIds = new HashSet<>();
                billIds.add(billId);
                finIdToBillIdSetMap.put(finId,billIds);
            }else{
                billIds.add(billId);
            }
        }
        ds.close();

        // If no bill matched, the method returns after the DataSet is closed and before any
        // institution is loaded.
        if(allBillIdSet.isEmpty()){
            return ;
        }
        DynamicObject [] finorgs = TmcDataServiceHelper.load(finIdSet.toArray()
                ,MetadataServiceHelper.getDataEntityType("bd_finorginfo"));

        Set<Long> billIdCreditorTypeBankSet = new HashSet<>(10);
        for (DynamicObject fin : finorgs) {
            Long finId = fin.getLong("id");
            // The map lookup finds a set for each loaded institution, because each id in finIdSet
            // was added together with at least one bill.
            if(FinOrgTypeEnum.BANK.getValue().equals(fin.getString("finorgtype.type"))){
                billIdCreditorTypeBankSet.addAll( finIdToBillIdSetMap.get(finId));
            }
        }

        // Bills left over are marked finorg, including those whose institution did not load.
        // Example: institution 1 (bank) with bills {5, 6} and institution 2 (non-bank) with bill
        // {7} give bank for 5 and 6 and finorg for 7.
        allBillIdSet.removeAll(billIdCreditorTypeBankSet);
        QFilter bankQ = new QFilter("id","in",billIdCreditorTypeBankSet);
        updateCredtorType("cfm_initbill",bankQ,"creditortype","bank");
        QFilter otherbankQ = new QFilter("id","in",allBillIdSet);
        updateCredtorType("cfm_initbill",otherbankQ,"creditortype","finorg");
        logger.info("合同债权债务人类型字段升级END============");
    }


    /**
     * 升级债权或债务人财务组织类型
     * @param entityname 实体name
     * @param qFilter    过滤条件
     * @param propname   根据id查询出来更新的字段
     * @param val        字段需要更新的值
     */
    private void updateCredtorType(String entityname,QFilter qFilter,String propname, String val){
        // Loads only the named property, overwrites it with val on each matched bill and saves
        // them; nothing is saved when the filter matches no bill.
        DynamicObject [] bills = TmcDataServiceHelper.load(entityname,propname,qFilter.toArray());
        for (DynamicObject bill : bills) {
            bill.set(propname,val);
        }
        if(EmptyUtil.isNoEmpty(bills)){
            SaveServiceHelper.save(bills);
        }
    }


    /**
     * 升级期初单的项目分录字段
     */
    private void upgradeProject() {
        logger.info("合同项目分录字段升级START============");
        // Selects bills that have a header project id above zero and no row yet in the project
        // entry table, so a rerun leaves already-filled bills alone.
        DataSet ds = DB.queryDataSet("upgradeProject", DBRoute.of("tmc"),
                "select c.fid, c.fprojectid from t_cfm_initbill  c where c.fprojectid>0 and not exists (select 1 from t_cfm_initbill_pj p where p.fid= c.fid)");
        Iterator<Row> it = ds.iterator();
        Set<Long> allBillIdSet = new HashSet<>(16);
        Map<Long,Long> billProjectMap = new HashMap<>(10);
        while (it.hasNext()) {
            Row row = it.next();
            Long billId = row.getLong("fid");
            allBillIdSet.add(billId);
            Long projectId = row.getLong("fprojectid");
            billProjectMap.put(billId,projectId);
        }
        ds.close();
        QFilter qFilter = new QFilter("id","in",allBillIdSet);
        DynamicObject [] bills = TmcDataServiceHelper.load("cfm_initbill",
                "project_entry.seq,project_entry.e_project",qFilter.toArray());

        for (DynamicObject bill : bills) {
            DynamicObjectCollection pEntrys = bill.getDynamicObjectCollection("project_entry");
            // The one new entry gets sequence 1 and the header project id taken from
            // billProjectMap for that bill.
            DynamicObject entry = pEntrys.addNew();
            entry.set("seq",1);
            entry.set("e_project",billProjectMap.get(bill.getPkValue()));
        }

        if(EmptyUtil.isNoEmpty(bills)){
            SaveServiceHelper.save(bills);
        }
        logger.info("合同项目分录字段升级END============");

    }
}
