/*
 * Fills in empty or outdated fields on financing contract bills, then copies creditor and debtor
 * data from each contract down to the bills built from it. syncData runs six steps in a fixed
 * order and returns a result stamped with start and end times. The order matters: creditor types
 * are set on contracts first, then copied to loan and extension bills, and only after that copied
 * from loan bills to repayment, interest and pre-interest bills. The paged steps read 200 bills at
 * a time, and the SQL-driven steps read raw table rows to pick the bills to change.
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
 * @description: 融资合同单需要升级的字段升级服务
 */
public class CfmContractUpgradeDataService implements ITmcSyncData {

    private static final Log logger = LogFactory.getLog(CfmContractUpgradeDataService.class);
    @Override
    public SyncDataResult syncData() {
        // The result carries only the two timestamps and a fixed message; an exception thrown by
        // any step propagates out of syncData before setResult is reached.
        SyncDataResult result = new SyncDataResult();
        result.setBeginDate(new Date());
        // 合同名称为空时用单据编号补齐
        this.upgradeContractName();
        // 根据起止日期补齐合同单期限
        this.upgradeTerm();
        // 融资合同的债权和债务的财务人类型字段，升级
        this.upgradeFinType();
        // 融资合同的项目分录字段，升级
        this.upgradeProject();

        // 直接下游 提款单和展期合同债权和债务的财务人类型字段，升级
        this.upgradeLoanExtendBillByContract();
        // 直接下游 还款单和利息单债权和债务的财务人类型字段，升级
        this.upgradeRepaymentInterestBillByLoanBill();

        result.setResult("upgrade success");
        result.setEndDate(new Date());
        return result;
    }
    /**
     * 用单据编号补齐空的合同名称
     */
    private void upgradeContractName(){
        logger.info("合同NAME字段升级============");
        // The name step targets bills whose status is not A, that have a bill number, whose name
        // is null, empty or a single space, and whose loan type is not bond.
        QFilter tFilter = new QFilter("billstatus","!=","A");
        tFilter.and(QFilter.isNotNull("billno"))
                .and(QFilter.isNull("contractname")
                        .or(new QFilter("contractname","=","").or(new QFilter("contractname","="," "))))
                .and(new QFilter("loantype","!=","bond"));
        int totalCnt = TmcDataServiceHelper.count("cfm_loancontractbill",tFilter.toArray());
        int pageSize = 200;
        // Example: 450 matching bills give 450/200+1 = 3 pages, with indices 2, 1 and 0. 400 bills
        // also give 3 pages, and the empty last page is skipped by the emptiness check. 0 bills
        // still cause one empty load.
        int pages = totalCnt / pageSize + 1;
        // Pages are walked from last to first because each save fills the name, and the saved
        // bills then drop out of the filter; walking forward would shift rows not yet visited into
        // pages already read.
        for (int pageIndex = pages - 1; pageIndex >= 0; pageIndex--){
            DynamicObject[] contractBills = TmcDataServiceHelper.load("cfm_loancontractbill",
                    "contractname,billno", new QFilter[]{tFilter}, "id", pageIndex, pageSize);
            if(EmptyUtil.isNoEmpty(contractBills)){
                for (DynamicObject contractBill : contractBills) {
                    String billno = contractBill.getString("billno");
                    contractBill.set("contractname",billno);
                }
                // Each page is saved before the next page is loaded, so the filter sees the
                // earlier pages as already done.
                TmcDataServiceHelper.save(contractBills);
            }
        }
        logger.info("合同NAME字段升级结束" + totalCnt);
    }

    /**
     * 根据起止日期补齐空的合同期限
     */
    private void upgradeTerm(){
        logger.info("合同单期限字段升级============");
        // Only an empty or single-space term is matched here, not a null one, and both dates must
        // be present so a difference can be computed.
        QFilter tFilter = new QFilter("term","=","")
                .or(new QFilter("term","="," "));
        tFilter.and(QFilter.isNotNull("startdate"))
                .and(QFilter.isNotNull("enddate"));
        int totalCnt = TmcDataServiceHelper.count("cfm_loancontractbill",tFilter.toArray());
        int pageSize = 200;
        int pages = totalCnt / pageSize + 1;
        // This step is also walked backward, because a filled term removes the bill from the
        // filter in the same way as in the name step.
        for (int pageIndex = pages - 1; pageIndex >= 0; pageIndex--){
            DynamicObject[] contractBills = TmcDataServiceHelper.load("cfm_loancontractbill",
                    "startdate,enddate,term", new QFilter[]{tFilter}, "id", pageIndex, pageSize);
            if(EmptyUtil.isNoEmpty(contractBills)){
                for (DynamicObject contractBill : contractBills) {
                    // 借款日期
                    Date bizDate = contractBill.getDate("startdate");
                    // 到期日期
                    Date expireDate = contractBill.getDate("enddate");
                    // The term is the string returned by DateUtils.getDiff_ymd for the start date
                    // and the end date, in that order.
                    contractBill.set("term",DateUtils.getDiff_ymd(bizDate,expireDate));
                }
                TmcDataServiceHelper.save(contractBills);
            }
        }
        logger.info("合同单期限字段升级结束" + totalCnt);
    }
    /**
     * 升级融资合同的债权和债务的财务人类型字段
     */
    private void upgradeFinType() {
        logger.info("合同债权债务人类型字段升级START============");
        // Plain SQL fetches only id pairs for contracts whose financial institution id is above
        // zero and whose lender nature is outgroup.
        DataSet ds = DB.queryDataSet("upgradeFinType", DBRoute.of("tmc"),
                "select fid, ffinorginfoid from t_cfm_loancontractbill where ffinorginfoid>0 and flendernature ='outgroup'");
        Iterator<Row> it = ds.iterator();
        Set<Long> finIdSet = new HashSet<>(10);
        // Bill ids are grouped by institution id, so that one institution load can classify every
        // bill that points at that institution.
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

        // If no contract matched, there is nothing to classify and the institution load is
        // skipped; the DataSet is already closed at this point.
        if(allBillIdSet.isEmpty()){
            return ;
        }

        DynamicObject [] finorgs = TmcDataServiceHelper.load(finIdSet.toArray()
                ,MetadataServiceHelper.getDataEntityType("bd_finorginfo"));

        Set<Long> billIdCreditorTypeBankSet = new HashSet<>(10);
        for (DynamicObject fin : finorgs) {
            Long finId = fin.getLong("id");
            // Bills whose institution type equals the BANK enum value are collected; the map
            // lookup finds a set for each of these, since each id in finIdSet was added together
            // with at least one bill.
            if(FinOrgTypeEnum.BANK.getValue().equals(fin.getString("finorgtype.type"))){
                billIdCreditorTypeBankSet.addAll( finIdToBillIdSetMap.get(finId));
            }
        }

        // Whatever remains is marked finorg, including bills whose institution was not returned by
        // the load. Example: institution 1 (bank) with bills {10, 11} and institution 2 (non-bank)
        // with bill {12} give bank for 10 and 11 and finorg for 12.
        allBillIdSet.removeAll(billIdCreditorTypeBankSet);
        QFilter bankQ = new QFilter("id","in",billIdCreditorTypeBankSet);
        updateCredtorType("cfm_loancontractbill",bankQ,"creditortype","bank");
        QFilter otherbankQ = new QFilter("id","in",allBillIdSet);
        updateCredtorType("cfm_loancontractbill",otherbankQ,"creditortype","finorg");
        logger.info("合同债权债务人类型字段升级END============");
    }

    /**
     * 升级提款单 和展期的 债权债务人字段
     */
    private void upgradeLoanExtendBillByContract(){
        logger.info("升级合同直接下游 款和展期合同债权债务人类型字段升级Start============");
        // 融资合同
        int totalCnt = TmcDataServiceHelper.count("cfm_loancontractbill",null);
        int pageSize = 200;
        int pages = totalCnt / pageSize + 1;
        // Every contract is visited with no filter, moving forward page by page; forward order
        // works here because nothing in this step changes which contracts a page holds.
        for (int pageIndex = 0; pageIndex < pages ; pageIndex++){
            // Only the loan type, creditor, debtor and org fields are loaded, because those are
            // what upgradeCreditorDebtorBySourceBill copies onto each downstream bill.
            DynamicObject[] contractBills = TmcDataServiceHelper.load("cfm_loancontractbill",
                    "loantype, creditortype, creditor, textcreditor,debtortype" +
                            ",debtor,textdebtor, creditorg, org", null, "id", pageIndex, pageSize);

            //提款
            this.upgradeCreditorDebtorBySourceBill(contractBills,"cfm_loanbill");
            //展期合同
            this.upgradeCreditorDebtorBySourceBill(contractBills,"cfm_contractextendbill");
        }
        logger.info("升级合同直接下游 提款和展期 债权债务人类型字段升级END============");
    }

    /**
     * 升级 提款单的 还款单和利息单的
     */
    private void upgradeRepaymentInterestBillByLoanBill(){
        logger.info("升级提款直接下游 还款单和利息单 债权债务人类型字段升级Start============");
        // 提款单
        int totalCnt = TmcDataServiceHelper.count("cfm_loanbill",null);
        int pageSize = 200;
        int pages = totalCnt / pageSize + 1;
        // This step must run after the contract step, so that loan bills already carry the
        // contract values when those values are copied on to repayment, interest and pre-interest
        // bills.
        for (int pageIndex = 0; pageIndex < pages ; pageIndex++){
            DynamicObject[] loanBills = TmcDataServiceHelper.load("cfm_loanbill",
                    "loantype, creditortype, creditor, textcreditor, debtortype" +
                            ",  debtor, textdebtor, creditorg, org", null, "id", pageIndex, pageSize);

            //还款单
            this.upgradeCreditorDebtorBySourceBill(loanBills,"cfm_repaymentbill");
            //利息单
            this.upgradeCreditorDebtorBySourceBill(loanBills,"cfm_interestbill");
            //预利息单
            this.upgradeCreditorDebtorBySourceBill(loanBills,"cfm_preinterestbill");
        }
        logger.info("升级提款直接下游 还款单和利息单 债权债务人类型字段升级End===========");

    }

    /**
     * 升级来源单据的单据的债权债务字段
     */
    private void upgradeCreditorDebtorBySourceBill(DynamicObject [] bills,String targetentity){
        logger.info("upgradeCreditorDebtorBySourceBill Start===========");
        // 收集来源单据id
        Set<Long> srcIdSet = new HashSet<>(16);
        // The page is indexed by id so that each downstream bill can find its source through its
        // sourcebillid.
        Map<Long,DynamicObject> srcIdMap = new HashMap<>(16);
        for (DynamicObject bill : bills) {
            Long id = bill.getLong("id");
            srcIdSet.add(bill.getLong("id"));
            srcIdMap.put(id,bill);
        }
        // Downstream bills are matched only by sourcebillid, so only the bills whose source is in
        // the current page are changed on this call.
        QFilter qf = new QFilter("sourcebillid","in",srcIdSet);
        DynamicObject [] billsToUpgrade = null ;
        // 前置利息单没有债务人
        if("cfm_preinterestbill".equals(targetentity)){
            billsToUpgrade = TmcDataServiceHelper.load(targetentity,
                    "loantype,creditortype, creditor, textcreditor, org, sourcebillid", qf.toArray());
        }
        else{
            billsToUpgrade = TmcDataServiceHelper.load(targetentity,
                    "loantype, creditortype, creditor, textcreditor, debtortype" +
                            ",  debtor, textdebtor, creditorg, org, sourcebillid", qf.toArray());
        }
        for (DynamicObject bill : billsToUpgrade) {
            // Every loaded bill finds its source here, because the load filter admits only
            // sourcebillid values taken from srcIdMap.
            DynamicObject srcDO = srcIdMap.get(bill.getLong("sourcebillid"));
            bill.set("creditortype" ,srcDO.get("creditortype"));
            bill.set("creditor" ,srcDO.get("creditor"));
            bill.set("textcreditor" ,srcDO.get("textcreditor"));
            bill.set("org" ,srcDO.get( "org"));
            bill.set("loantype",srcDO.get( "loantype"));
            // 前置利息单没有债务人
            if( !"cfm_preinterestbill".equals(targetentity)){
                bill.set("debtortype" ,srcDO.get( "debtortype"));
                bill.set("debtor" ,srcDO.get( "debtor"));
                bill.set("textdebtor" ,srcDO.get( "textdebtor"));
                bill.set("creditorg" ,srcDO.get( "creditorg"));
            }
        }

        // The save is skipped when no downstream bill references any bill in this page.
        if(EmptyUtil.isNoEmpty(billsToUpgrade)){
            TmcDataServiceHelper.save(billsToUpgrade);
        }
        logger.info("upgradeCreditorDebtorBySourceBill End===========");

    }

    /**
     * 升级债权或债务人财务组织类型
     * @param entityname 实体name
     * @param qFilter    过滤条件
     * @param propname   根据id查询出来更新的字段
     * @param val        字段需要更新的值
     */
    private void updateCredtorType(String entityname,QFilter qFilter,String propname, String val){
        // Loads only the one property, sets it to val on every matched bill and saves those bills;
        // nothing is saved when the filter matches no bill.
        DynamicObject [] bills = TmcDataServiceHelper.load(entityname,propname,qFilter.toArray());
        for (DynamicObject bill : bills) {
            bill.set(propname,val);
        }
        if(EmptyUtil.isNoEmpty(bills)){
            SaveServiceHelper.save(bills);
        }
    }

    /**
     * 升级融资合同的项目分录字段
     */
    private void upgradeProject() {
        logger.info("合同项目分录字段升级START============");
        // Picks contracts that have a header project id above zero but no row yet in the project
        // entry table, so a rerun skips contracts that already have an entry.
        DataSet ds = DB.queryDataSet("upgradeProject", DBRoute.of("tmc"),
                "select c.fid, c.fprojectid from t_cfm_loancontractbill  c where c.fprojectid>0 and not exists (select 1 from t_cfm_loancontractbill_pj p where p.fid= c.fid)");
        Iterator<Row> it = ds.iterator();
        Set<Long> allBillIdSet = new HashSet<>(16);
        // Each bill id maps to its header project id, which is copied into the new entry.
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
        DynamicObject [] bills = TmcDataServiceHelper.load("cfm_loancontractbill",
                "project_entry.seq,project_entry.e_project",qFilter.toArray());

        for (DynamicObject bill : bills) {
            DynamicObjectCollection pEntrys = bill.getDynamicObjectCollection("project_entry");
            // Adds one entry with sequence 1 holding the header project; because only bills
            // without entries were selected, this becomes each bill's sole entry.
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
