/*
 * Keeps fee registration bills (cfm_feebill) in step with the fee-detail rows of a business bill
 * when that bill is saved or submitted. process resolves the business form id from an operation
 * variable and works on the first bill passed in. On initialisation it writes every detail row as
 * a fee bill. Otherwise it deletes the link-generated fee bills tied to the bill and rebuilds them
 * from the rows, reusing the stored creator, modifier and times of bills that already existed. For
 * forms in FEENUMER_LIST in save or submit status, it then strips this bill's old share rows from
 * referenced fee bills and appends fresh ones. saveEntryData2FeeBill, lcBizDeal and the
 * extension-point hook are shared by these paths.
 */
package kd.tmc.fbp.business.opservice.feedetail;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.AmountProp;
import kd.bos.exception.KDException;
import kd.bos.extplugin.PluginProxy;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sdk.tmc.fbp.extpoint.IFeeDetailSaveAndSubmitAddFields;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.FeeDetailSrcBillStatusEnum;
import kd.tmc.fbp.common.enums.FeeSourceEnum;
import kd.tmc.fbp.common.enums.ProductTypeEnum;
import kd.tmc.fbp.common.enums.ShareTypeEnum;
import kd.tmc.fbp.common.errorcode.TmcErrorCode;
import kd.tmc.fbp.common.exception.TmcBizException;
import kd.tmc.fbp.common.helper.CodeRuleHelper;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.property.FeeDetailEntryProp;
import kd.tmc.fbp.common.resource.TmcBizResource;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 手续费保存或提交操作处理服务类
 */

public class FeeDetailSaveOrSubmitOpService extends AbstractTmcBizOppService {


    @Override
    public List<String> getSelector() {
        // The letter-of-credit fields added here are read later by lcBizDeal, which runs for
        // letter-of-credit forms.
        List<String> selector = super.getSelector();
        selector.add("billno");
        selector.add("id");
        selector.add("feedetail");
        selector.add("lettercredit");
        selector.add("creditno");
        selector.add("arrivalno");
        return selector;
    }

    @Override
    public void process(DynamicObject[] dynamicObjects) throws KDException {
        /*
         *业务单据保存，提交操作时,同步手续费登记单
         */
        String formId = TmcBusinessBaseHelper.getBillFormId(operationVariable.get("FeeDetailEditPageSaveOp"));
        // An empty form id means the operation variable named no business form, so nothing is
        // synced.
        if (EmptyUtil.isNoEmpty(formId)) {
            DynamicObject info = dynamicObjects[0];
            DynamicObjectCollection feeDetailEntrys = info.getDynamicObjectCollection("feedetail");
            // On initialisation all rows become new fee bills. An empty stored collection is
            // passed, so creator, modifier and times fall back to the current user and time.
            if ("true".equals(operationVariable.get("byInit")) && EmptyUtil.isNoEmpty(feeDetailEntrys)) {//初始化业务单据的子财务子单据
                saveEntryData2FeeBill(info, new ArrayList<>(feeDetailEntrys), formId, new DynamicObjectCollection());
            } else {
                //a 先删除关联的单据
                QFilter feeLinkFilter = new QFilter("entry.srcbillid", "=", info.getLong("id"));
                feeLinkFilter.and(new QFilter("feesource", "=", FeeSourceEnum.LINKGEN.getValue()));
                // The stored header values are queried before the delete so that rebuilt bills can
                // keep their original creator, modifier and timestamps.
                DynamicObjectCollection feeBillDBs = QueryServiceHelper.query("cfm_feebill", "id,billno,org,creator,modifier,modifytime,createtime", new QFilter[]{feeLinkFilter});
                // All link-generated fee bills for this source id are removed. Only rows still
                // present are re-saved, so a row dropped from the business bill leaves no fee bill
                // behind.
                DeleteServiceHelper.delete("cfm_feebill", new QFilter[]{feeLinkFilter});
                //b 在进行保存明细的操作，此时要处理2种情况，1现有手续费单，2现手续费单已删除，需要新建的
                if (EmptyUtil.isNoEmpty(feeDetailEntrys)) {
                    //1 处理现有流水，更新手续费单
                    List<DynamicObject> needUpdateFeeEntrys = feeDetailEntrys.stream().filter(o -> (FeeSourceEnum.LINKGEN.getValue().equals(o.getString("feesource")) && o.getString("feeproducttype").equals(ProductTypeEnum.getEnumByFormId(formId).getValue()) && EmptyUtil.isNoEmpty(o.getLong("feebillentryid")) && (EmptyUtil.isEmpty(o.getString("loanbillno")) || isLoanBill(formId)))).collect(Collectors.toList());
                    // Update rows must be link-generated, match this form's product type and
                    // already have a fee bill entry id. They must also have no loan bill number,
                    // unless the form is one of the three loan-bill entities.
                    if (EmptyUtil.isNoEmpty(needUpdateFeeEntrys)) {
                        saveEntryData2FeeBill(info, needUpdateFeeEntrys, formId, feeBillDBs);
                    }
                    //2 新增手续费单
                    List<DynamicObject> needAddFeeEntrys = feeDetailEntrys.stream().filter(o -> (FeeSourceEnum.LINKGEN.getValue().equals(o.getString("feesource")) && EmptyUtil.isEmpty(o.getLong("feebillentryid")) && (EmptyUtil.isEmpty(o.getString("loanbillno")) || isLoanBill(formId)))).collect(Collectors.toList());


                    // New rows use the same source and loan-bill rules but have no entry id and
                    // get no product-type check. Their empty stored collection makes the system
                    // fields default to now and the current user.
                    if (EmptyUtil.isNoEmpty(needAddFeeEntrys)) {
                        saveEntryData2FeeBill(info, needAddFeeEntrys, formId, new DynamicObjectCollection());
                    }
                }
            }

            /**
             * 此处为手续费登记单手续费明结单在业务单据中写回
             */
            String billStatus = getColumn(formId, info, "status");
            // The write-back runs only for forms in FEENUMER_LIST whose status, read through
            // getColumn, is save or submit.
            if (FeeDetailEntryProp.FEENUMER_LIST.contains(formId) &&
                    (BillStatusEnum.SAVE.getValue().equals(billStatus) || BillStatusEnum.SUBMIT.getValue().equals(billStatus))) {
                List<DynamicObject> needSaveFeeBillLists = new ArrayList<>();
                // This bill's earlier share rows are removed from every fee bill first, so the
                // rows appended below do not duplicate them.
                deletEntryFeeDetail(info);
                for (DynamicObject feeDetail : feeDetailEntrys) {
                    String feeNumber = feeDetail.getString("feenumber");
                    // Only rows with a fee number point at an existing fee bill, which is loaded
                    // by feebillid and given a new share row.
                    if (EmptyUtil.isNoEmpty(feeNumber)) {
                        long feeBillID = feeDetail.getLong("feebillid");
                        // 手续费登记单
                        DynamicObject feeBill = TmcDataServiceHelper.loadSingle(feeBillID, "cfm_feebill");
                        feeBill.set("amountrate", feeDetail.getBigDecimal("feerate"));
                        DynamicObjectCollection entrys = feeBill.getDynamicObjectCollection("entry");
                        DynamicObject entry = entrys.addNew();
                        ProductTypeEnum productType = ProductTypeEnum.getEnumByFormId(formId);
                        entry.set("srcbillno", getColumn(formId, info, "number"));
                        entry.set("srcbillid", info.getLong("id"));

                        //计算费用比例
                        BigDecimal payAmt = feeBill.getBigDecimal("payamt");
                        BigDecimal detailAmt = feeDetail.getBigDecimal("feeamt");
                        // The ratio is the row amount divided by the fee bill's payamt, rounded
                        // half-up to 6 decimals, then scaled by Constants.ONE_HUNDRED; for
                        // example, 250 of 1000 gives 0.250000 before scaling.
                        BigDecimal rowRatio = detailAmt.divide(payAmt, 6, RoundingMode.HALF_UP).multiply(Constants.ONE_HUNDRED);
                        entry.set("feeratio", rowRatio);
                        entry.set("feedetailamt", feeDetail.getBigDecimal("feeamt"));
                        entry.set("remark", feeDetail.getString("feeremark"));
                        //明细行状态赋值
                        entry.set("srcstatus", billStatus.equals(BillStatusEnum.AUDIT.getValue()) ? FeeDetailSrcBillStatusEnum.AUDIT.getValue() : FeeDetailSrcBillStatusEnum.NOAUDIT.getValue());
                        entry.set("excrate", feeDetail.getBigDecimal("excrate"));
                        entry.set("producttype", productType.getId());
                        //处理信用证相关内容
                        String appSource = getAppSource(productType.getFormId());
                        if ("lc".equals(appSource)) {
                            lcBizDeal(info, entry);
                        }
                        //到单确认业务特殊变更处理
                        if (getOperationVariable().containsKey("confirm")) {
                            // In arrival-confirm operations, the unpaid amount is recomputed after
                            // each new row is added, so it includes the row just appended.
                            lcArrivalConfirm(payAmt, feeBill, entrys);
                        }
                        dealFeeDetailSaveFieldsSecondDev(feeBill, entry, feeDetail);
                        needSaveFeeBillLists.add(feeBill);
                    }
                }
                if (EmptyUtil.isNoEmpty(needSaveFeeBillLists)) {
                    // All changed fee bills are saved in one call after the loop.
                    SaveServiceHelper.save(needSaveFeeBillLists.toArray(new DynamicObject[0]));
                }
            }
        }
    }

    /**
     * 动态获取业务单据上的需要的字段
     *
     * @param baseColumn 基础的列id
     */
    private String getColumn(String formId, DynamicObject info, String baseColumn) {
        // For cfm_creditlimit, the base column name is read directly from the bill. Other forms
        // map number to billno and status to billstatus, and any other name yields an empty
        // string.
        if ("cfm_creditlimit".equals(formId)) {
            return info.getString(baseColumn);
        } else {
            if ("number".equals(baseColumn)) return info.getString("billno");
            else if ("status".equals(baseColumn)) return info.getString("billstatus");
            else return "";
        }
    }

    /**
     * 在到单确认业务中统一处理
     */
    private void lcArrivalConfirm(BigDecimal payAmt, DynamicObject feeBill, DynamicObjectCollection entrys) {
        // The sum covers every row whose srcstatus is not NOAUDIT, including rows with a blank
        // status. For example, payamt 1000 with an AUDIT row of 300 and a NOAUDIT row of 200 sets
        // enpayamt to 700.
        BigDecimal allFeeAmt = entrys.stream().filter(row -> !FeeDetailSrcBillStatusEnum.NOAUDIT.getValue().equals(row.getString("srcstatus")))
                .map(row -> row.getBigDecimal("feedetailamt")).reduce(BigDecimal.ZERO, BigDecimal::add);
        feeBill.set("enpayamt", payAmt.subtract(allFeeAmt));
    }

    /**
     * 业务单据更新，需要将原流水对应的手续费明结删除
     */
    private void deletEntryFeeDetail(DynamicObject info) {
        long bizBillId = info.getLong("id");
        QFilter qFilter = new QFilter("entry.srcbillid", "=", bizBillId);
        // Only rows with a non-blank status (not null, "" or " ") are share rows written back from
        // a business bill, so fee bills linked only through link generation are not matched.
        qFilter.and("entry.srcstatus", "is not null", null);
        qFilter.and("entry.srcstatus", "!=", "");
        qFilter.and("entry.srcstatus", "!=", " ");
        DynamicObject[] updateFeeBills = TmcDataServiceHelper.load("cfm_feebill", "id,enpayamt,payamt,entry.srcbillid,entry.srcstatus,entry.feedetailamt", qFilter.toArray());
        List<DynamicObject> needSaveFeeBillLists = new ArrayList<>(updateFeeBills.length);
        for (DynamicObject feeBill : updateFeeBills) {
            DynamicObjectCollection entrys = feeBill.getDynamicObjectCollection("entry");
            // The matched bills are loaded with all their rows, so the removal re-checks both the
            // source id and the status; rows from other business bills stay.
            entrys.removeIf(row -> bizBillId == row.getLong("srcbillid") && EmptyUtil.isNoEmpty(row.getString("srcstatus")));
            // Under confirm, the unpaid amount is recomputed from the rows that remain, since the
            // removed amounts no longer count.
            if (getOperationVariable().containsKey("confirm")) {
                BigDecimal payAmt = feeBill.getBigDecimal("payamt");
                //重算未支付金额
                lcArrivalConfirm(payAmt, feeBill, entrys);
            }
            needSaveFeeBillLists.add(feeBill);
        }
        if (EmptyUtil.isNoEmpty(needSaveFeeBillLists)) {
            SaveServiceHelper.save(needSaveFeeBillLists.toArray(new DynamicObject[0]));
        }
    }

    private boolean isLoanBill(String entity) {
        // True only for the entities of the three loan-bill product types.
        return ProductTypeEnum.LOANBILL_B_L.getEntity().equals(entity) || ProductTypeEnum.LOANBILL_E_L.getEntity().equals(entity) || ProductTypeEnum.LOANBILL_BOND.getEntity().equals(entity);
    }

    private void saveEntryData2FeeBill(DynamicObject info,
                                       List<DynamicObject> linkGenFeeEntrys, String formId, DynamicObjectCollection feeBillDBs) {
        //处理创建人，修改人，创建时间，修改时间
        Map<Long, Object> idCreatorMap = feeBillDBs.stream().collect(Collectors.toMap(o -> o.getLong("id"), o -> o.get("creator")));
        Map<Long, Object> idModifierMap = feeBillDBs.stream().collect(Collectors.toMap(o -> o.getLong("id"), o -> o.get("modifier")));
        Map<Long, Object> idCreateTimeMap = feeBillDBs.stream().collect(Collectors.toMap(o -> o.getLong("id"), o -> o.get("createtime")));
        Map<Long, Object> idModifyTimeMap = feeBillDBs.stream().collect(Collectors.toMap(o -> o.getLong("id"), o -> o.get("modifytime")));
        List<DynamicObject> needSaveFeeBillLists = new ArrayList<>(linkGenFeeEntrys.size());
        // The business bill's org id is the fee bill org for most forms and is always the org
        // passed to the code rule when a number is generated.
        Long thisOrgId = info.getDynamicObject("org").getLong("id");
        ProductTypeEnum productType = ProductTypeEnum.getEnumByFormId(formId);
        for (DynamicObject linkGenFeeEntry : linkGenFeeEntrys) {
            DynamicObject feeBillDo = BusinessDataServiceHelper.newDynamicObject("cfm_feebill");
            //手续费登记单
            Long feeBillId = linkGenFeeEntry.getLong("feebillid");
            // The row's feebillid becomes the new object's id, so a rebuilt bill takes the id of
            // the one deleted earlier and the row still points at it.
            feeBillDo.set("id", feeBillId);
            //非保函、非质押单据取当前组织
            feeBillDo.set("org", !"gm_letterofguarantee".equals(formId) && !"gm_pledgebill".equals(formId) ? thisOrgId : getIdByBaseDo(linkGenFeeEntry, "feeorg"));
            feeBillDo.set("feescheme", getIdByBaseDo(linkGenFeeEntry, "feescheme"));
            feeBillDo.set("feetype", getIdByBaseDo(linkGenFeeEntry, "feetype"));
            feeBillDo.set("paydate", linkGenFeeEntry.getDate("feepaydate"));
            feeBillDo.set("currency", getIdByBaseDo(linkGenFeeEntry, "feecurrency"));
            feeBillDo.set("payamt", linkGenFeeEntry.getBigDecimal("feeamt"));
            feeBillDo.set("amountrate", linkGenFeeEntry.getBigDecimal("feerate"));
            feeBillDo.set("settlementtype", getIdByBaseDo(linkGenFeeEntry, "feesettletype"));
            feeBillDo.set("feeacctbank", getIdByBaseDo(linkGenFeeEntry, "feeacctbank"));
            feeBillDo.set("oppunittype", linkGenFeeEntry.getString("feeoppunittype"));
            feeBillDo.set("oppunit", getIdByBaseDo(linkGenFeeEntry, "feeoppunit"));
            feeBillDo.set("oppunittext", linkGenFeeEntry.getString("feeoppunittext"));
            feeBillDo.set("oppacctbank", linkGenFeeEntry.getString("feeoppacctbank"));
            feeBillDo.set("oppbebank", getIdByBaseDo(linkGenFeeEntry, "feeoppbebank"));
            feeBillDo.set("billstatus", getColumn(formId, info, "status"));
            feeBillDo.set("feesource", linkGenFeeEntry.getString("feesource"));
            feeBillDo.set("issettle", linkGenFeeEntry.getBoolean("feeissettle"));
            setSysBillDefaultVal(idCreatorMap, idModifierMap, idCreateTimeMap, idModifyTimeMap, feeBillDo, feeBillId);
            //处理分摊类型
            DynamicProperty shareTypeProp = linkGenFeeEntry.getDynamicObjectType().getProperty("freesharetype");
            if (shareTypeProp != null) {
                feeBillDo.set("sharetype", linkGenFeeEntry.getString("freesharetype"));
            } else {
                feeBillDo.set("sharetype", ShareTypeEnum.NOTSHARE.getValue());
            }
            // 手续费登记单分录
            DynamicObjectCollection entrys = feeBillDo.getDynamicObjectCollection("entry");
            DynamicObject entry = entrys.addNew();
            entry.set("producttype", productType.getId());
            entry.set("srcbillno", getColumn(formId, info, "number"));
            String appSource = getAppSource(productType.getFormId());
            feeBillDo.set("appsource", appSource);
            //处理信用证兼容
            if ("lc".equals(appSource)) {
                lcBizDeal(info, entry);
            }
            entry.set("srcbillid", info.getLong("id"));
            // A link-generated bill carries exactly one row holding the whole fee, so its ratio is
            // fixed at 100.
            entry.set("feeratio", 100);
            entry.set("feedetailamt", linkGenFeeEntry.getBigDecimal("feeamt"));
            entry.set("remark", linkGenFeeEntry.getString("feeremark"));
            entry.set("id", linkGenFeeEntry.getLong("feebillentryid"));
            // excrate is copied only when the row type defines it, because not every form's detail
            // row has that field.
            if (linkGenFeeEntry.containsProperty("excrate")) {
                entry.set("excrate", linkGenFeeEntry.getBigDecimal("excrate"));
            }
            dealFeeDetailSaveFieldsSecondDev(feeBillDo, entry, linkGenFeeEntry);
            //检测金额字段是否超过上限
            for (IDataEntityProperty prop : feeBillDo.getDataEntityType().getProperties()) {
                if (prop instanceof AmountProp && feeBillDo.getBigDecimal(prop.getName()).compareTo(Constants.MAX_VALUE) > 0) {
                    throw new TmcBizException(TmcErrorCode.COMMON, new TmcBizResource().checkAmountMaxValue(prop.getDisplayName().getLocaleValue()));
                }
            }
            // A row that already has a number keeps it. A blank number gets a new one from the
            // code rule for cfm_feebill under the business bill's org.
            String feeBillNum = linkGenFeeEntry.getString("feebillnum");
            //单据编号处理
            if (EmptyUtil.isEmpty(feeBillNum)) {
                //空则新增，非空则编辑
                feeBillNum = CodeRuleHelper.generateNumber("cfm_feebill", feeBillDo, String.valueOf(thisOrgId), "");
            }
            feeBillDo.set("billno", feeBillNum);
            needSaveFeeBillLists.add(feeBillDo);
        }
        if (EmptyUtil.isNoEmpty(needSaveFeeBillLists)) {
            SaveServiceHelper.save(needSaveFeeBillLists.toArray(new DynamicObject[0]));
        }

    }

    private void setSysBillDefaultVal(Map<Long, Object> idCreatorMap,
                                      Map<Long, Object> idModifierMap, Map<Long, Object> idCreateTimeMap,
                                      Map<Long, Object> idModifyTimeMap, DynamicObject feeBillDo,
                                      Long feeBillId) {
        //处理创建人，修改人，创建时间，修改时间
        //创建时间
        Object createTime = idCreateTimeMap.get(feeBillId);
        // Each of the four values comes from the stored map when present. Otherwise the current
        // time or user is used, so a new bill gets the current user as both creator and modifier,
        // while a rebuilt bill keeps its stored modifier.
        if (EmptyUtil.isNoEmpty(createTime)) {
            feeBillDo.set("createtime", createTime);
        } else {
            feeBillDo.set("createtime", DateUtils.getCurrentTime());
        }
        //修改时间
        Object modifyTime = idModifyTimeMap.get(feeBillId);
        if (EmptyUtil.isNoEmpty(modifyTime)) {
            feeBillDo.set("modifytime", modifyTime);
        } else {
            feeBillDo.set("modifytime", DateUtils.getCurrentTime());
        }
        //创建人
        long user = RequestContext.get().getCurrUserId();
        Object creator = idCreatorMap.get(feeBillId);
        if (EmptyUtil.isNoEmpty(creator)) {
            feeBillDo.set("creator", creator);
        } else {
            feeBillDo.set("creator", user);
        }
        //修改人
        Object modifier = idModifierMap.get(feeBillId);
        if (EmptyUtil.isNoEmpty(modifier)) {
            feeBillDo.set("modifier", modifier);
        } else {
            feeBillDo.set("modifier", user);
        }
    }

    private void lcBizDeal(DynamicObject info, DynamicObject entry) {
        // The branch is picked by the business bill's entity name. A letter uses its own creditno.
        // Arrival and presentation take the letter's number and the arrivalno string. Forfaiting
        // reads arrivalno as a referenced object and takes that object's arrivalno. Other entities
        // leave the row unchanged.
        String entityName = info.getDynamicObjectType().getName();
        if (ProductTypeEnum.LC_LETTER.getEntity().equals(entityName)) {
            entry.set("creditno", info.getString("creditno"));
        } else if (ProductTypeEnum.LC_ARRIVAL.getEntity().equals(entityName) || ProductTypeEnum.LC_PRESENT.getEntity().equals(entityName)) {
            DynamicObject letterCredit = info.getDynamicObject("lettercredit");
            if (EmptyUtil.isNoEmpty(letterCredit))
                entry.set("creditno", letterCredit.getString("number"));
            entry.set("arrisubno", info.getString("arrivalno"));
        } else if (ProductTypeEnum.LC_FORFAIT.getEntity().equals(entityName)) {
            DynamicObject letterCredit = info.getDynamicObject("lettercredit");
            if (EmptyUtil.isNoEmpty(letterCredit))
                entry.set("creditno", letterCredit.getString("number"));
            DynamicObject arrivalNo = info.getDynamicObject("arrivalno");
            if (EmptyUtil.isNoEmpty(arrivalNo))
                entry.set("arrisubno", arrivalNo.getString("arrivalno"));
        }
    }

    private String getAppSource(String formId) {
        return TmcBusinessBaseHelper.getAppSource(formId);
    }

    private Long getIdByBaseDo(DynamicObject info, String propKey) {
        DynamicObject propVal = info.getDynamicObject(propKey);
        // Empty base data maps to 0L rather than null.
        return EmptyUtil.isEmpty(propVal) ? 0L : propVal.getLong("id");
    }

    private void dealFeeDetailSaveFieldsSecondDev(DynamicObject feeBill, DynamicObject row, DynamicObject feeDetailRow) {
        // Registered implementations of IFeeDetailSaveAndSubmitAddFields can set extra fields on
        // the fee bill and its row from the detail row. The object returned by the lambda is not
        // used.
        PluginProxy<IFeeDetailSaveAndSubmitAddFields> pluginProxy = PluginProxy.create(IFeeDetailSaveAndSubmitAddFields.class, "kd.sdk.tmc.fbp.extpoint.IFeeDetailSaveAndSubmitAddFields");
        pluginProxy.callReplace(proxyObj -> {
            proxyObj.feeDetailSaveAndSubmitAddFields(feeBill,row, feeDetailRow);
            return new Object();
        });
    }

}
