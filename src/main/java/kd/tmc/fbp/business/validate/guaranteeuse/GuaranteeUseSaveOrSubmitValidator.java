/*
 * Validates the guarantee details on finance bills such as loans, letters of credit and letters of
 * guarantee when they are saved or submitted. The batch entry point chooses between each bill's
 * in-memory guarantee rows and the stored gm_guaranteeuse records. It then loads the
 * credit-guarantee flag for every referenced guarantee contract once, and runs the per-bill
 * validate for each bill. That method first checks the bill's guarantee way against its rows, then
 * each row's amount, ratio, exchange rate and contract status, then duplicate contracts. Errors
 * are attached to the ExtendedDataEntity when one is given, and are always returned as text so the
 * DynamicObject overload can collect them by bill id.
 */
package kd.tmc.fbp.business.validate.guaranteeuse;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.TmcAppEnum;
import kd.tmc.fbp.common.helper.GuaranteeUseHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcParameterHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description: 担保使用校验
 */
public class GuaranteeUseSaveOrSubmitValidator extends AbstractTmcBizOppValidator {

    public static final String GUARANTEE_VARIETIES = "guaranteevarieties";
    public static final String CREDIT_GUARANTEE = "creditguarantee";
    /**
     * Fields loaded from gm_guaranteeuse by getGuaranteeUseFromDb, including the contract's own
     * amount and currency, so stored rows can stand in for a bill's entry_gcontract rows.
     */
    private static String[] G_USE_PROPS = {"gcomment", "gcontract", "gamount", "gcontract.amount", "gcontract.currency",
                                           "gratio", "gsrcbillid", "gsrcbilltype", "gexchrate", "gstatus", "gcreditortype",
                                           "gcreditor", "gcreditortext"};

    /**
     * Adds the guarantee-way, biz type and guarantee-entry fields to the loaded fields, so the
     * bill's guarantee way and entry_gcontract rows are loaded with the bill and can be read
     * during validation.
     */
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("guaranteeway");
        selector.add("guarantee");
        selector.add("biztype");
        selector.add("entry_gcontract");
        selector.add("entry_gcontract.gsrcbilltype");
        selector.add("entry_gcontract.gsrcbillid");
        return selector;
    }

    /**
     * Entity types whose guarantee way is stored as numeric codes ("2", "4", "5") and must agree
     * with the guarantee entries; ifm_bizdealbill only counts for certain application types.
     */
    private static List<String> validGuaranteeEntityList = new ArrayList<>(12);
    /**
     * Loan-style bills that read their guarantee way from the linked loancontractbill, and that
     * may skip the mandatory-entry rule when they or their contract carry an eassrcid.
     */
    private static List<String> loanBillEntityList;
    static {
        validGuaranteeEntityList.add("ifm_bizdealbill");
        validGuaranteeEntityList.add("cfm_contract_apply");
        validGuaranteeEntityList.add("lc_lettercredit");
        validGuaranteeEntityList.add("cfm_loanbill_bond");
        validGuaranteeEntityList.add("cdm_payablebill_ap_manual");
        validGuaranteeEntityList.add("cdm_payablebill");
        validGuaranteeEntityList.add("cfm_loanbill");
        validGuaranteeEntityList.add("cim_invest_loanbill");
        validGuaranteeEntityList.add("ifm_loanbill");
        validGuaranteeEntityList.add("fl_receiptbill");
        validGuaranteeEntityList.add("fl_contract_apply");

        loanBillEntityList = new ArrayList<>(2);
        loanBillEntityList.add("cfm_loanbill");
        loanBillEntityList.add("cim_invest_loanbill");
        loanBillEntityList.add("ifm_loanbill");
        loanBillEntityList.add("fl_receiptbill");
    }

    /**
     * Pairs each numeric guarantee-way code with its word form, so isMatch can compare a bill and
     * a contract whichever of the two forms each one stores.
     */
    private static Map<String, String> guaranteeWayMap;

    static {
        guaranteeWayMap = new HashMap<>(8);
        guaranteeWayMap.put("2", "ensure");
        guaranteeWayMap.put("3", "ensuamt");
        guaranteeWayMap.put("4", "mortgage");
        guaranteeWayMap.put("5", "pledge");
    }

    /**
     * Resolves the entity-specific property name through GuaranteeUseHelper; validate reads
     * "bizamount" through it, and subclasses can override the mapping.
     */
    protected String getBizProp(String entity, String prop){
        return GuaranteeUseHelper.getBizPropName(entity, prop);
    }

    @Override
    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
        String operateKey = getOperateKey();
        // The "_ignore_validate_gc" option variable turns off every check in this validator,
        // including the submit-only guarantee-way rule.
        if (getOption().getVariables().containsKey("_ignore_validate_gc")) {
            return;
        }

        Map<Long, List<DynamicObject>> entryFromDbMap = Collections.emptyMap();
        // Imported bills, bills from an edit form, and the three listed entity types are checked
        // as they are in memory; all others are checked against the stored bill and stored
        // guarantee-use rows.
        boolean isImport = getOption().getVariables().containsKey("importtag_of_datasource");
        boolean fromEdit = isImport || getOption().getVariables().containsKey("op_from_edit_form") ||
                Arrays.asList(new String[]{"ifm_bizdealbill", "fl_contract_apply", "cfm_contract_apply"})
                        .contains(extendedDataEntities[0].getDataEntity().getDataEntityType().getName());
        /* 不是从编辑页来的 则从数据库获取保存或审核提交前的数据 */
        Map<Long, DynamicObject> bizBillFromDbMap = new HashMap<>(extendedDataEntities.length);
        Set<Long> gContractIdSet = new HashSet<>(extendedDataEntities.length);
        if (!fromEdit) {
            // Stored gm_guaranteeuse rows are grouped by source bill id; the bills are reloaded in
            // one call so each can be swapped for its stored copy below.
            entryFromDbMap = getGuaranteeUseFromDb(Arrays.stream(extendedDataEntities)
                    .map(entity -> entity.getDataEntity()).toArray(DynamicObject[]::new));
            DynamicObject[] bizBillsFromDb = BusinessDataServiceHelper.load(
                    Arrays.stream(extendedDataEntities)
                            .map(item -> item.getDataEntity().getPkValue()).toArray(),
                    EntityMetadataCache.getDataEntityType(extendedDataEntities[0].getDataEntity().getDataEntityType().getName()));
            for (DynamicObject bizBillDb : bizBillsFromDb) {
                bizBillFromDbMap.put(bizBillDb.getLong("id"), bizBillDb);
            }
            for (List<DynamicObject> gcUseList : entryFromDbMap.values()) {
                // The contract ids come from the stored rows, which are the rows validate will
                // prefer over in-memory rows.
                gContractIdSet.addAll(gcUseList.stream().map(gcUseEntry -> gcUseEntry.getDynamicObject("gcontract").getLong("id")).collect(Collectors.toSet()));
            }
        } else {
            for (ExtendedDataEntity dataEntity : extendedDataEntities) {
                DynamicObjectCollection gcUseList = dataEntity.getDataEntity().getDynamicObjectCollection("entry_gcontract");
                // Rows without a contract are filtered out here; validate reports them later as an
                // empty guarantee number.
                gContractIdSet.addAll(gcUseList.stream().map(gcUseEntry -> gcUseEntry.getDynamicObject("gcontract")).filter(Objects::nonNull)
                        .map(gContract -> gContract.getLong("id")).collect(Collectors.toSet()));
            }
        }
        // One query answers the credit-guarantee question for all bills; a contract missing from
        // the result counts as not credit-guaranteed wherever getOrDefault(..., false) is used.
        Map<Long, Boolean> creditGuaranteeMap = getCreditGuarantee(gContractIdSet);
        for (ExtendedDataEntity dataEntity : extendedDataEntities) {
            DynamicObject bizBill = dataEntity.getDataEntity();

            // A bill not yet in the database keeps its in-memory version, because it has no stored
            // copy to load.
            if (!fromEdit && QueryServiceHelper.exists(bizBill.getDataEntityType().getName(), bizBill.getPkValue())) {
                bizBill = bizBillFromDbMap.get(bizBill.getLong("id"));
            }
            validate(dataEntity, bizBill, entryFromDbMap, creditGuaranteeMap);

            // On submit only, a guarantee way may not combine "none" or "7" with any other way.
            if("submit".equals(operateKey)){
                IDataEntityType dataEntityType = dataEntity.getDataEntity().getDataEntityType();
                DataEntityPropertyCollection properties = dataEntityType.getProperties();
                String prop = "";
                // The checks run in sequence, so a later match overrides an earlier one:
                // guaranteeway wins over guarantee, which wins over guartype.
                if(properties.containsKey("guartype")){
                    prop = "guartype";
                }
                if(properties.containsKey("guarantee")){
                    prop = "guarantee";
                }
                if(properties.containsKey("guaranteeway")){
                    prop = "guaranteeway";
                }
                String guartype;
                if(EmptyUtil.isEmpty(prop)){
                    // Bills with none of the three fields fall back to their loan contract's
                    // guarantee value; bills without a loan contract are skipped.
                    if(properties.containsKey("loancontractbill")){
                        DynamicObject loanContractBill = (DynamicObject)dataEntity.getValue("loancontractbill");
                        guartype = loanContractBill.getString("guarantee");
                    }else {
                        continue;
                    }
                }else{
                    guartype = (String)dataEntity.getValue(prop);
                }

                if(EmptyUtil.isNoEmpty(guartype)){
                    int i = guartype.indexOf(",");
                    // A value stored with a leading separator, e.g. ",2,4,", has its first and
                    // last characters stripped to "2,4" before it is split.
                    if(i == 0){
                        guartype = guartype.substring(1, guartype.length() - 1);
                    }
                    //担保方式包含 none 或 7 时，不能再与其他担保方式同时存在
                    if(guartype.contains("none")||guartype.contains("7")){
                        String[] split = guartype.split(",");
                        // For example "none" passes, while "none,2" splits into two parts and is
                        // rejected.
                        if(split.length>1){
                            this.addErrorMsg(dataEntity, ResManager.loadKDString("无担保及其他担保方式不能同时存在。","GuaranteeUseSaveOrSubmitValidator_13","tmc-fbp-business"));
                        }
                    }
                }
            }

        }
    }

    /**
     * Non-UI variant: returns a map from bill id to error text instead of attaching messages, and
     * passes null as the data entity so addErrorMsg only builds the text. When fromEdit is false
     * every bill is replaced by its stored copy, looked up by id.
     */
    public Map<Long, String> validate(DynamicObject[] bizBills, boolean fromEdit) {
        Map<Long, List<DynamicObject>> entryFromDbMap = Collections.emptyMap();
        /* 不是从编辑页来的 则从数据库获取保存或审核提交前的数据 */
        Map<Long, DynamicObject> bizBillFromDbMap = new HashMap<>(bizBills.length);
        Set<Long> gContractIdSet = new HashSet<>(bizBills.length);
        if (!fromEdit) {
            entryFromDbMap = getGuaranteeUseFromDb(bizBills);
            DynamicObject[] bizBillsFromDb = BusinessDataServiceHelper.load(
                    Arrays.stream(bizBills).map(bill -> bill.getPkValue()).toArray(),
                    EntityMetadataCache.getDataEntityType(bizBills[0].getDataEntityType().getName()));
            for (DynamicObject bizBillDb : bizBillsFromDb) {
                bizBillFromDbMap.put(bizBillDb.getLong("id"), bizBillDb);
            }
            for (List<DynamicObject> gcUseList : entryFromDbMap.values()) {
                gContractIdSet.addAll(gcUseList.stream().map(gcUseEntry -> gcUseEntry.getDynamicObject("gcontract").getLong("id")).collect(Collectors.toSet()));
            }
        } else {
            for (DynamicObject bizBill : bizBills) {
                DynamicObjectCollection gcUseList = bizBill.getDynamicObjectCollection("entry_gcontract");
                gContractIdSet.addAll(gcUseList.stream().map(gcUseEntry -> gcUseEntry.getDynamicObject("gcontract")).filter(Objects::nonNull)
                        .map(gContract -> gContract.getLong("id")).collect(Collectors.toSet()));
            }
        }
        Map<Long, Boolean> creditGuaranteeMap = getCreditGuarantee(gContractIdSet);
        Map<Long, String> errorMsgMap = new HashMap<>(bizBills.length);
        for (DynamicObject bizBill : bizBills) {
            if (!fromEdit) {
                bizBill = bizBillFromDbMap.get(bizBill.getLong("id"));
            }
            String errorMsg = validate(null, bizBill, entryFromDbMap, creditGuaranteeMap);
            if (errorMsg != null && errorMsg.length() > 0) {
                errorMsgMap.put(bizBill.getLong("id"), errorMsg);
            }
        }
        return errorMsgMap;
    }

    /**
     * Returns as soon as the guarantee-way checks (general or letter-of-guarantee application)
     * produce an error. Otherwise it checks each row and then duplicates, and returns all messages
     * joined, or "" if there are none.
     */
    public String validate(ExtendedDataEntity dataEntity, DynamicObject bizBill, Map<Long, List<DynamicObject>> entryFromDbMap,
                           Map<Long, Boolean> creditGuaranteeMap) {
        Long billId = bizBill.getLong("id");
        // Stored rows take precedence whenever any exist for the bill; rows with a zero guarantee
        // ratio are dropped and never checked.
        List<DynamicObject> gcUseEntryList = (EmptyUtil.isNoEmpty(entryFromDbMap.get(billId))? entryFromDbMap.get(billId) : bizBill.getDynamicObjectCollection("entry_gcontract"))
                .stream().filter(entry -> BigDecimal.ZERO.compareTo(entry.getBigDecimal("gratio")) != 0).collect(Collectors.toList());
        StringBuilder errorMsg = validate_guaranteeWayAndEntryCount(dataEntity, bizBill, gcUseEntryList, creditGuaranteeMap);
        if(errorMsg.length() > 0){
            return errorMsg.toString();
        }
        errorMsg = validate_gm_letterofguaapply(dataEntity, bizBill, gcUseEntryList, creditGuaranteeMap);
        if(errorMsg.length() > 0){
            return errorMsg.toString();
        }
        // A bill with no remaining rows passes once the guarantee-way checks have passed.
        if (EmptyUtil.isEmpty(gcUseEntryList)) {
            return "";
        }
        String entityName = bizBill.getDataEntityType().getName();
        BigDecimal bizAmount = bizBill.getBigDecimal(getBizProp(entityName,"bizamount"));
        Map<Long, BigDecimal> syncDrawAmountMap = new HashMap<>();
        // When the bill references a synced credit limit, every contract used by that limit's
        // guarantee-use bills gets the bill's syncdrawamount as its base amount for the ratio
        // check. This only happens when an ExtendedDataEntity is supplied.
        if(dataEntity != null && dataEntity.getDataEntity().containsProperty("synccreditlimit") && !EmptyUtil.isEmpty(dataEntity.getDataEntity().getDynamicObject("synccreditlimit"))){    //若引用了授信额度，按其担保合同记录同步提款金额
            BigDecimal syncDrawAmount = bizBill.getBigDecimal("syncdrawamount");
            DynamicObject syncCreditLimit = dataEntity.getDataEntity().getDynamicObject("synccreditlimit");
            DynamicObjectCollection gcUseBills = GuaranteeUseHelper.getGuaranteeUseBills(syncCreditLimit.getLong("id"));
            for(DynamicObject gcUseBill : gcUseBills) {
                syncDrawAmountMap.put(gcUseBill.getLong("gcontract"), syncDrawAmount);
            }
        }
        // Per-creditor business amounts, keyed by creditor type followed by creditor id, e.g. type
        // "A" and id 5 give "A5".
        Map<String, BigDecimal> bizAmountMap = GuaranteeUseHelper.getBankSyncMap(entityName, bizBill);
        Set<String> entryGcIds = new HashSet<>(16);
        Set<String> duplicateNos = new HashSet<>(16);
        for (int i = 0; i < gcUseEntryList.size(); i++) {
            DynamicObject gc = gcUseEntryList.get(i);
            // Status "C" marks a released row; it may leave amount and ratio empty.
            boolean isRelieve = gc.containsProperty("gstatus") && "C".equals(gc.getString("gstatus"));
            DynamicObject gContract = gc.getDynamicObject("gcontract");
            boolean passEmptyCheck = true;
            // Each empty-field failure clears passEmptyCheck, which skips the ratio and
            // contract-status checks for that row; a missing exchange rate alone does not.
            if (EmptyUtil.isEmpty(gContract)) {
                errorMsg.append(addErrorMsg(dataEntity, ResManager.loadResFormat("第%s行，担保单据编号不能为空。", "GuaranteeUseSaveOrSubmitValidator_01","tmc-fbp-business",(i + 1))));
                passEmptyCheck = false;
            }
            BigDecimal gAmount = gc.getBigDecimal("gamount");
            BigDecimal gRatio = gc.getBigDecimal("gratio");
            // A missing amount is tolerated on released rows and on credit-guarantee contracts.
            if (EmptyUtil.isEmpty(gAmount) && !isRelieve && EmptyUtil.isNoEmpty(gContract) && !creditGuaranteeMap.getOrDefault(gContract.getLong("id"), false)) {
                errorMsg.append(addErrorMsg(dataEntity, ResManager.loadResFormat("第%s行，担保金额不能为空。", "GuaranteeUseSaveOrSubmitValidator_02","tmc-fbp-business",(i + 1))));
                passEmptyCheck = false;
            }
            if (EmptyUtil.isEmpty(gRatio) && !isRelieve) {
                errorMsg.append(addErrorMsg(dataEntity, ResManager.loadResFormat("第%s行，担保比例不能为空。","GuaranteeUseSaveOrSubmitValidator_03","tmc-fbp-business",(i + 1))));
                passEmptyCheck = false;
            }
            //折算汇率不允许为空
            BigDecimal gExChRate = gc.getBigDecimal("gexchrate");
            if(EmptyUtil.isEmpty(gExChRate)){
                errorMsg.append(addErrorMsg(dataEntity, ResManager.loadResFormat("第%s行，折算汇率不能为空。","GuaranteeUseSaveOrSubmitValidator_00","tmc-fbp-business",(i + 1))));
            }
            if(passEmptyCheck){
                Long gcContractId = gContract.getLong("id");
                // The amount-to-ratio check does not apply to ifm_bizdealbill.
                if (!"ifm_bizdealbill".equals(entityName)) {
                    BigDecimal validBizAmount = bizAmount;
                    // The base amount is chosen in order: the creditor-specific amount for a
                    // credit-guaranteed contract on a multi-creditor entity, then the synced draw
                    // amount for that contract, otherwise the bill's business amount.
                    if (GuaranteeUseHelper.getMultiCreditorFlag(entityName) && creditGuaranteeMap.getOrDefault(gcContractId, false)
                            && bizAmountMap.containsKey(gc.getString("gcreditortype") + gc.getLong("gcreditor"))) {
                        validBizAmount = bizAmountMap.get(gc.getString("gcreditortype") + gc.getLong("gcreditor"));
                    } else if (!EmptyUtil.isEmpty(syncDrawAmountMap) && !EmptyUtil.isEmpty(syncDrawAmountMap.get(gcContractId))) {
                        validBizAmount = syncDrawAmountMap.get(gcContractId);
                    }
                    // The quotient keeps gAmount's scale; e.g. 500.00 / 1000.00 = 0.50. That value
                    // is multiplied by Constants.ONE_HUNDRED and rounded half-up to a whole
                    // number, and it must equal gRatio rounded the same way.
                    if (EmptyUtil.isNoEmpty(gAmount) && EmptyUtil.isNoEmpty(validBizAmount)
                            && gRatio.setScale(0, RoundingMode.HALF_UP).compareTo(gAmount.divide(validBizAmount, RoundingMode.HALF_UP).multiply(Constants.ONE_HUNDRED)
                            .setScale(0, RoundingMode.HALF_UP)) != 0) {
                        errorMsg.append(addErrorMsg(dataEntity, String.format(ResManager.loadResFormat("第%1$s行，担保合同%2$s所在分录行中担保金额除以单据业务金额所得与担保比例不匹配。",
                                "GuaranteeUseSaveOrSubmitValidator_04","tmc-fbp-business"), i + 1, gContract.getString("guaranteeno"))));
                    }
                }
                // Only contracts that are not credit-guaranteed must be audited and not closed.
                if (!creditGuaranteeMap.getOrDefault(gcContractId, false)) {
                    if (!BillStatusEnum.AUDIT.getValue().equals(gContract.getString("billstatus"))) {
                        errorMsg.append(addErrorMsg(dataEntity, String.format(ResManager.loadResFormat("第%1$s行，担保合同%2$s非审核状态。","GuaranteeUseSaveOrSubmitValidator_07","tmc-fbp-business"), i + 1, gContract.getString("guaranteeno"))));
                    }
                    if ("closed".equals(gContract.getString("bizstatus"))) {
                        errorMsg.append(addErrorMsg(dataEntity, String.format(ResManager.loadResFormat("第%1$s行，担保合同%2$s业务状态已是关闭状态。","GuaranteeUseSaveOrSubmitValidator_08","tmc-fbp-business"), i + 1, gContract.getString("guaranteeno"))));
                    }
                }
            }
            // The duplicate key is the contract id, extended with creditor type and id on
            // multi-creditor entities, so contract 1001 used for creditors "A5" and "A6" gives
            // keys "1001A5" and "1001A6" and is not a duplicate.
            if (gContract != null) {
                String gContractId = String.valueOf(gContract.getLong("id"));
                if (GuaranteeUseHelper.getMultiCreditorFlag(entityName)
                        && bizAmountMap.containsKey(gc.getString("gcreditortype") + gc.getLong("gcreditor"))) {
                    gContractId += gc.getString("gcreditortype") + gc.getLong("gcreditor");
                }
                // Each repeated guarantee number is collected once and reported in one message
                // after the loop.
                if (entryGcIds.contains(gContractId)) {
                    duplicateNos.add(gContract.getString("guaranteeno"));
                }
                entryGcIds.add(gContractId);
            }
        }
        if (EmptyUtil.isNoEmpty(duplicateNos)) {
            errorMsg.append(addErrorMsg(dataEntity, ResManager.loadKDString("担保信息中担保合同%s存在重复。", "GuaranteeUseSaveOrSubmitValidator_05","tmc-fbp-business", String.join(",", duplicateNos))));
        }
        return errorMsg.toString();
    }

    /**
     * Loads the referenced guarantee contracts and maps each id to the creditguarantee flag of its
     * guarantee type; contracts that are not found are absent from the map.
     */
    private Map<Long, Boolean> getCreditGuarantee(Set<Long> gContractIdSet) {
        DynamicObject[] guaranteeContracts = BusinessDataServiceHelper.load("gm_guaranteecontract", "id,guarantee,guarantee.creditguarantee",
                new QFilter[] {new QFilter("id", "in", gContractIdSet)});
        return Arrays.stream(guaranteeContracts).collect(Collectors.toMap(
                contract -> contract.getLong("id"),
                contract -> contract.getBoolean("guarantee.creditguarantee")));
    }

    /**
     * True only for loan-style bills that carry a non-empty eassrcid themselves, or whose
     * cfm_loancontractbill does. Such bills may have no guarantee rows even when their guarantee
     * way needs them.
     */
    private boolean canSkipMustInputEntry(DynamicObject bizBill) {
        if (!loanBillEntityList.contains(bizBill.getDataEntityType().getName())) {
            return false;
        }
        if (bizBill.getDataEntityType().getProperties().containsKey("eassrcid") && EmptyUtil.isNoEmpty(bizBill.getString("eassrcid"))) {
            return true;
        }
        Long cid = bizBill.getDynamicObject("loancontractbill").getLong("id");
        DynamicObject contract = QueryServiceHelper.queryOne("cfm_loancontractbill", "eassrcid", new QFilter[]{new QFilter("id", "=", cid)});
        if (contract != null && EmptyUtil.isNoEmpty(contract.getString("eassrcid"))) {
            return true;
        }
        return false;
    }

    /**
     * Applies only to the listed entity types, sync-draw loan contracts and gm_letterofguarantee;
     * any other bill gets an empty result. The first two groups use numeric codes, while
     * gm_letterofguarantee uses the words ensure, mortgage and pledge.
     */
    private StringBuilder validate_guaranteeWayAndEntryCount(ExtendedDataEntity dataEntity, DynamicObject bizBill, List<DynamicObject> gcUseEntryList,
                                                             Map<Long, Boolean> creditMap) {
        StringBuilder errorMsg = new StringBuilder();
        String guaranteeWayColumn, guaranteeWay_ensure, guaranteeWay_mortgage, guaranteeWay_pledge;
        // The grouping is (listed type and (not ifm_bizdealbill, or applitype fin_apply or
        // loan_apply)) or a sync-draw contract.
        if (validGuaranteeEntityList.contains(bizBill.getDataEntityType().getName()) &&
                (!"ifm_bizdealbill".equals(bizBill.getDataEntityType().getName())
                        || Arrays.asList(new String[]{"fin_apply", "loan_apply"}).contains(bizBill.getString("applitype")))
                || validLoancontractSyncDraw(bizBill)) {
            guaranteeWayColumn = "cfm_loanbill_bond".equals(bizBill.getDataEntityType().getName()) ? "guaranteeway" : "guarantee";
            guaranteeWay_ensure = "2";
            guaranteeWay_mortgage = "4";
            guaranteeWay_pledge = "5";
        } else if ("gm_letterofguarantee".equals(bizBill.getDataEntityType().getName())) {
            guaranteeWayColumn = "guaranteeway";
            guaranteeWay_ensure = "ensure";
            guaranteeWay_mortgage = "mortgage";
            guaranteeWay_pledge = "pledge";
        } else {
            return errorMsg;
        }
        // For loan-style bills the value comes from the linked loan contract, not from the bill.
        String guarantee = getGuaranteeWay(bizBill, guaranteeWayColumn);
        // Rows whose contracts are credit-guaranteed are excluded: they are allowed under any
        // guarantee way and are not compared with it.
        Set<DynamicObject> gcUseEntrySet = gcUseEntryList.stream()
                .filter(entry -> EmptyUtil.isNoEmpty(entry.getDynamicObject("gcontract"))
                        && !creditMap.getOrDefault(entry.getDynamicObject("gcontract").getLong("id"), false)).collect(Collectors.toSet());
        // The match is a substring test on the stored value, so a multi-valued way such as "2,4"
        // counts if it contains any one of the three values.
        if (EmptyUtil.isNoEmpty(guarantee) && (guarantee.indexOf(guaranteeWay_ensure) != -1
                || guarantee.indexOf(guaranteeWay_mortgage) != -1 || guarantee.indexOf(guaranteeWay_pledge) != -1)) {
            /* 如果保存或提交的单据包含担保方式为 保证、抵押、质押中的任意一种，担保信息页签至少有一条数据 */
            if (EmptyUtil.isEmpty(gcUseEntryList) && isRelateDebt(bizBill) && !canSkipMustInputEntry(bizBill)) {
                errorMsg.append(addErrorMsg(dataEntity, ResManager.loadKDString("担保方式为保证、抵押、质押时，请先填写担保信息。","GuaranteeUseSaveOrSubmitValidator_10","tmc-fbp-business")));
                return errorMsg;
            }
        } else if (EmptyUtil.isNoEmpty(gcUseEntrySet)) {
            errorMsg.append(addErrorMsg(dataEntity, ResManager.loadKDString("担保方式不包含保证、抵押、质押时，“担保信息”不允许存在非额度担保信息。","GuaranteeUseSaveOrSubmitValidator_11","tmc-fbp-business")));
            return errorMsg;
        }
        /* 保存的单据中的担保合同的 担保方式要与单据上的一致 */
        for (DynamicObject gcUseEntry : gcUseEntrySet) {
            DynamicObject gContract = gcUseEntry.getDynamicObject("gcontract");
            if(ObjectUtils.isEmpty(gContract)){
                continue;
            }
            String gGuaranteeWay = gContract.getString("guaranteeway");
            if (!isMatch(guarantee, gGuaranteeWay)) {
                errorMsg.append(addErrorMsg(dataEntity, ResManager.loadKDString("担保合同【%s】的担保方式与单据不匹配。", "GuaranteeUseSaveOrSubmitValidator_12","tmc-fbp-business", gContract.getString("billno"))));
            }
        }
        return errorMsg;
    }

    /**
     * Loan-style bills read the column from their loancontractbill reference; all others read it
     * from the bill itself.
     */
    public String getGuaranteeWay(DynamicObject bizBill, String guaranteeWayColumn){
        if(loanBillEntityList.contains(bizBill.getDataEntityType().getName())){
            return bizBill.getDynamicObject("loancontractbill").getString(guaranteeWayColumn);
        }
        return bizBill.getString(guaranteeWayColumn);
    }

    /**
     * Reads the boolean GM application parameter isrelatedebt for the bill's main organisation,
     * found through the entity's main-org property.
     */
    private boolean isRelateDebt(DynamicObject bizBill) {
        return TmcParameterHelper.getAppBoolParameter(TmcAppEnum.GM.getId(), bizBill.getDynamicObject(EntityMetadataCache
                .getDataEntityType(bizBill.getDataEntityType().getName()).getMainOrg()).getLong("id"), "isrelatedebt");
    }

    /**
     * Returns true when some entry of guaranteeWayMap appears in both strings in either form. For
     * example, bill "2,4" and contract "mortgage" match through "4"/"mortgage", whatever order the
     * map is iterated in.
     */
    private boolean isMatch(String billGuaranteeWay, String gGuaranteeWay) {
        for (Map.Entry<String, String> entry : guaranteeWayMap.entrySet()) {
            if ((billGuaranteeWay.contains(entry.getKey()) || billGuaranteeWay.contains(entry.getValue()))
                    && (gGuaranteeWay.contains(entry.getKey()) || gGuaranteeWay.contains(entry.getValue()))) {
                return true;
            }
        }
        return false;
    }

    /**
     * @description 新办保函申请
     *
     */
    private StringBuilder validate_gm_letterofguaapply(ExtendedDataEntity dataEntity, DynamicObject bizBill,
                                    List<DynamicObject> gcUseEntryList, Map<Long, Boolean> creditMap){
        // Applies only to gm_letterofguaapply. The require/forbid rows rule runs only when biztype
        // is "change", while the contract-way comparison runs for every such bill.
        StringBuilder errorMsg = new StringBuilder();
        if(!"gm_letterofguaapply".equals(bizBill.getDataEntityType().getName())) {
            return errorMsg;
        }
        Set<DynamicObject> gcUseEntrySet = gcUseEntryList.stream().filter(entry -> EmptyUtil.isNoEmpty(entry.getDynamicObject("gcontract"))
                && !creditMap.getOrDefault(entry.getDynamicObject("gcontract").getLong("id"), false)).collect(Collectors.toSet());
        String guaranteeWay = bizBill.getString("guaranteeway");
        String bizType = bizBill.getString("biztype");
        if ("change".equals(bizType)) {
            if (EmptyUtil.isNoEmpty(guaranteeWay) && (guaranteeWay.indexOf("ensure") != -1
                    || guaranteeWay.indexOf("mortgage") != -1 || guaranteeWay.indexOf("pledge") != -1)) {
                // Unlike the general check, there is no eassrcid exemption here.
                if (EmptyUtil.isEmpty(gcUseEntryList) && isRelateDebt(bizBill)) {
                    errorMsg.append(addErrorMsg(dataEntity, ResManager.loadKDString("担保方式为保证、抵押、质押时，请先填写担保信息。","GuaranteeUseSaveOrSubmitValidator_10","tmc-fbp-business")));
                }
            } else if (EmptyUtil.isNoEmpty(gcUseEntrySet)) {
                errorMsg.append(addErrorMsg(dataEntity, ResManager.loadKDString("担保方式不包含保证、抵押、质押时，“担保信息”不允许存在非额度担保信息。","GuaranteeUseSaveOrSubmitValidator_11","tmc-fbp-business")));
            }
        }
        for (DynamicObject gcUseEntry : gcUseEntrySet) {
            DynamicObject gContract = gcUseEntry.getDynamicObject("gcontract");
            String gGuaranteeWay = gContract.getString("guaranteeway");
            if (!isMatch(guaranteeWay, gGuaranteeWay)) {
                errorMsg.append(addErrorMsg(dataEntity, ResManager.loadKDString("担保合同【%s】的担保方式与单据不匹配。", "GuaranteeUseSaveOrSubmitValidator_12","tmc-fbp-business", gContract.getString("billno"))));
            }
        }
        return errorMsg;
    }

    /**
     * 查询数据库中担保使用单里账单id对应的明细
     */
    private Map<Long, List<DynamicObject>> getGuaranteeUseFromDb(DynamicObject[] bizBills) {
        // Returns an empty map, which cannot be modified, when no bill has an id or nothing is
        // stored; otherwise rows are grouped by gsrcbillid in load order.
        Map<Long, List<DynamicObject>> entryFromDbMap = Collections.emptyMap();
        List<Long> srcIdSet = new ArrayList<>(bizBills.length);
        for (DynamicObject bizBill : bizBills) {
            Long billId = bizBill.getLong("id");
            // Unsaved bills may have no id yet and are left out of the query.
            if (EmptyUtil.isNoEmpty(billId)) {
                srcIdSet.add(billId);
            }
        }
        if (EmptyUtil.isEmpty(srcIdSet)) {
            return entryFromDbMap;
        }
        QFilter idFilter = new QFilter("gsrcbillid", "in", srcIdSet);
        DynamicObject[] gcUseBills = TmcDataServiceHelper.load("gm_guaranteeuse", String.join(",", G_USE_PROPS), new QFilter[]{idFilter});
        if (EmptyUtil.isEmpty(gcUseBills)) {
            return entryFromDbMap;
        }
        entryFromDbMap = new HashMap<>(16);
        for (DynamicObject gcUse : gcUseBills) {
            Long srcBizBillId = gcUse.getLong("gsrcbillid");
            List<DynamicObject> gcUseList = entryFromDbMap.get(srcBizBillId);
            if (gcUseList == null) {
                gcUseList = new ArrayList<>();
                entryFromDbMap.put(srcBizBillId, gcUseList);
            }
            gcUseList.add(gcUse);
        }
        return entryFromDbMap;
    }


    /**
     * 错误信息放入校验字段信息
     *
     * @param dataEntity 单据数据实体
     * @param content    错误信息文本
     * @return 错误信息文本
     */
    public String addErrorMsg(ExtendedDataEntity dataEntity, String content){
        // Without a data entity (the DynamicObject[] overload) the message is not attached to a
        // bill; it is only returned for the caller to collect.
        if (dataEntity != null) {
            addErrorMessage(dataEntity, content);
        }
        return content;
    }

    /**
     * 单据和贷款合同是否同步提款
     */
    private boolean validLoancontractSyncDraw(DynamicObject bizBill) {
        // Only these four contract entity types count, and only when their issyncdraw flag is set;
        // the containsProperty check keeps getBoolean from being called on types that lack the
        // field.
        String dataEntityName = bizBill.getDataEntityType().getName();
        return ("cfm_loancontractbill".equals(dataEntityName) || "cfm_loancontract_bo".equals(dataEntityName) || "cim_invest_contract".equals(dataEntityName)
                || "fl_leasecontractbill".equals(dataEntityName))
                && bizBill.containsProperty("issyncdraw")
                && bizBill.getBoolean("issyncdraw");
    }

}
