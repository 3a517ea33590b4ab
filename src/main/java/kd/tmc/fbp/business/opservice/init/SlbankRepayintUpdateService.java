/*
 * Repairs multi-bank ("sl") repayment bills and interest bills whose per-bank sub-entries
 * (slentryentity) no longer add up to their main amounts, then pushes the repaired per-bank
 * interest onto related batch interest bills and repayment bills. syncData drives two passes. Each
 * pass uses a DataSet query to find mismatched bill ids, then loads and fixes those bills.
 * Sub-entry amounts are spread in proportion to each bank's loan amount when they are all zero,
 * and any rounding difference goes to the "MB" bank-role entry first. Interest fixes are carried
 * from the interest pass into the two follow-up updates through in-memory maps keyed by bill and
 * bank id.
 */
package kd.tmc.fbp.business.opservice.init;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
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
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.init.ITmcSyncData;
import kd.tmc.fbp.common.init.SyncDataResult;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * description: 多银行还款单对应的子单据金额修复以及利息单对应的结息单修复
 */
public class SlbankRepayintUpdateService implements ITmcSyncData {

    /**
     * Runs the repayment pass fully before the interest pass. The success count is the number of
     * distinct ids found in both passes. It counts bills selected for repair, not bills whose
     * values actually changed.
     */
    @Override
    public SyncDataResult syncData() {
        SyncDataResult result = new SyncDataResult();
        result.setBeginDate(new Date());
        // 修复多银行还款单子分录还款金额
        Set<Long> repayIds = repaySlbankUpate();
        updateRepaySlbank(repayIds);
        // 修复多行银行利息单对应的结息单与结息批量单金额
        Set<Long> interestIds = interestSlbankUpdate();
        updateInterestSlbank(interestIds);

        // The comma between the two id lists is added only when both lists are non-empty. For
        // example, repay ids {1,2} and interest ids {} give "1,2", while {1} and {5} give "1,5".
        result.setSuccessCount(repayIds.size()+interestIds.size());
        result.setResult(repayIds.stream().map(String::valueOf).collect(Collectors.joining(","))
                + (repayIds.isEmpty() || interestIds.isEmpty() ? "" : ",") + interestIds.stream().map(String::valueOf).collect(Collectors.joining(",")));
        result.setEndDate(new Date());
        return result;
    }

    /**
     * 修复多银行利息单对应的结息单与结息批量单金额
     */
    private void updateInterestSlbank(Set<Long> interestIds) {
        // No mismatched interest bills means the batch and repayment propagation below is skipped
        // too.
        if (EmptyUtil.isEmpty(interestIds)) {
            return;
        }

        List<DynamicObject> interests = new ArrayList<>();

        DynamicObject[] interestBills = TmcDataServiceHelper.load("cfm_interestbill", "billno,instbillctg,currency,convertrate,sourcebillid,repaymentid,loancurrency,actualinstamt,convertintamt,slentryentity.s_bankrole,slentryentity.s_bank,slentryentity.s_repayinst,slentryentity.s_loanamount,slentryentity.s_convertintamt", new QFilter[]{new QFilter("id", "in", interestIds)});
        /* <利息单id+来源单据id, <银行id, 子分录利息金额>> */
        Map<String, Map<Long, BigDecimal>> interestMap = new HashMap<>();
        /* <还款单id, <银行id, 子分录利息金额>> */
        Map<Long, Map<Long, BigDecimal>> repayInterestMap = new HashMap<>();
        /* <利息单id+来源单据id, <银行id, 子分录折算利息金额>> */
        Map<String, Map<Long, BigDecimal>> interestConverMap = new HashMap<>();
        Set<Long> interestBatchIds = new HashSet<>();
        for (DynamicObject interestBill : interestBills) {
            DynamicObject currency = interestBill.getDynamicObject("currency");
            DynamicObject loanCurrency = interestBill.getDynamicObject("loancurrency");
            DynamicObjectCollection slentryentitys = interestBill.getDynamicObjectCollection("slentryentity");

            // Bills without a currency, a loan currency or sub-entries are neither saved nor added
            // to any propagation map.
            if (EmptyUtil.isAnyoneEmpty(currency, loanCurrency) || EmptyUtil.isEmpty(slentryentitys)) {
                continue;
            }

            BigDecimal actualinstAmt = interestBill.getBigDecimal("actualinstamt");
            BigDecimal convertintAmt = interestBill.getBigDecimal("convertintamt");
            // Taken before any allocation, so it still records whether the stored sub-entry
            // interest was all zero when the bill is later chosen for saving.
            BigDecimal slTotalInAmount = slentryentitys.stream().map(o -> o.getBigDecimal("s_repayinst")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);


            /* 子分录利息合计为零时，按子分录放款金额比例分摊利息并计算折算金额 */
            if (BigDecimal.ZERO.compareTo(slTotalInAmount) == 0 ) {
                BigDecimal rate = interestBill.getBigDecimal("convertrate");
                BigDecimal loanTotalAmount = slentryentitys.stream().map(o -> o.getBigDecimal("s_loanamount")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
                // 放款金额合计也为零时无从分摊，差额由下面整笔调整到 MB 分录
                if (BigDecimal.ZERO.compareTo(loanTotalAmount) != 0) {
                    for (DynamicObject slentryentity : slentryentitys) {
                        // Interest is divided by loan share and rounded to the currency's
                        // precision. Example: actual interest 100 with loan amounts 60 and 40
                        // gives 60 and 40. With convertrate 7, the converted amounts become 420
                        // and 280, rounded to the loan currency's precision.
                        slentryentity.set("s_repayinst", slentryentity.getBigDecimal("s_loanamount").multiply(actualinstAmt)
                                .divide(loanTotalAmount,currency.getInt("amtprecision"), RoundingMode.HALF_UP));
                        slentryentity.set("s_convertintamt", slentryentity.getBigDecimal("s_repayinst")
                                .multiply(rate).setScale(loanCurrency.getInt("amtprecision"), RoundingMode.HALF_UP));
                    }
                }
            }

            /* 子分录合计与表头金额不一致时，将差额调整到 MB 分录 */
            boolean isUpdateInt = updateEntryAmount(slentryentitys, actualinstAmt, "s_repayinst");
            boolean isUpdateIntConver = updateEntryAmount(slentryentitys, convertintAmt, "s_convertintamt");

            // A bill whose sub-entry interest was zero is saved even when its loan total was also
            // zero and nothing could be allocated.
            if (BigDecimal.ZERO.compareTo(slTotalInAmount) == 0 || isUpdateInt ||isUpdateIntConver) {
                interests.add(interestBill);
            }

            // Built from the values after adjustment, so the maps carry the repaired per-bank
            // amounts. If two sub-entries share a bank, the later one overwrites the earlier.
            Map<Long, BigDecimal> amountMap = new HashMap<>();
            Map<Long, BigDecimal> amountConertMap = new HashMap<>();
            for (DynamicObject slentryentity : slentryentitys) {
                DynamicObject bank = slentryentity.getDynamicObject("s_bank");
                if (EmptyUtil.isEmpty(bank)) {
                    continue;
                }
                amountMap.put(bank.getLong("id"), slentryentity.getBigDecimal("s_repayinst"));
                amountConertMap.put(bank.getLong("id"), slentryentity.getBigDecimal("s_convertintamt"));
            }

            // Interest paid together with principal is propagated to its repayment bill by
            // repaymentid. All other categories feed the batch interest bills, keyed by interest
            // id text followed directly by sourcebillid, for example 12 and 345 giving "12345".
            if ("payprinandinte".equals(interestBill.getString("instbillctg"))) {
                    repayInterestMap.put(interestBill.getLong("repaymentid"), amountMap);
            } else {
                String interestId = String.valueOf(interestBill.getLong("id"));
                interestMap.put(interestId + interestBill.getLong("sourcebillid"), amountMap);
                interestConverMap.put(interestId + interestBill.getLong("sourcebillid"), amountConertMap);
                interestBatchIds.add(interestBill.getLong("id"));
            }
        }

        /* 修复结息单子分录与主分录金额 */
        if (interests.size() >0) {
            SaveServiceHelper.save(interests.toArray(new DynamicObject[0]));
        }

        /*修复结息批量单*/
        updateBatchIntFromInterest(interestBatchIds, interestConverMap, interestMap);
        /*修复还款单*/
        updateRepayFromInterest(repayInterestMap);
    }


    /**
     * @description 修复结息批量单子分录金额
     */
    private void updateBatchIntFromInterest(Set<Long> interestBatchId, Map<String, Map<Long, BigDecimal>> interestConverMap, Map<String, Map<Long, BigDecimal>> interestMap) {
        // interestConverMap and interestMap are filled under the same keys, so checking one is
        // enough to tell whether any non-repayment interest bills exist.
        if (interestConverMap.size() == 0) {
            return;
        }

        // Loads every batch bill whose main entry references one of the repaired interest bills.
        // Only sub-entries whose loan bill matches such a main entry are touched.
        DynamicObject[] intBatchBills = TmcDataServiceHelper.load("cfm_intbill_batch_loan", "entry.intbillid,entry.loanbillid,slentryentity.s_loanbillno,slentryentity.s_repayinst,slentryentity.s_convertintamt,slentryentity.s_bank", new QFilter[]{new QFilter("entry.intbillid", "in", interestBatchId)});
        List<DynamicObject> updatedIntBatchBills = new ArrayList<>(intBatchBills.length);

        for (DynamicObject intBatchBill : intBatchBills) {
            DynamicObjectCollection entrys = intBatchBill.getDynamicObjectCollection("entry");
            boolean isUpdate = false;
            DynamicObjectCollection slentryentitys = intBatchBill.getDynamicObjectCollection("slentryentity");

            for (DynamicObject slentryentity : slentryentitys) {
                DynamicObject bank = slentryentity.getDynamicObject("s_bank");
                DynamicObject loanBill = slentryentity.getDynamicObject("s_loanbillno");

                if (EmptyUtil.isEmpty(loanBill) || EmptyUtil.isEmpty(bank)) {
                    continue;
                }

                // Pairs the sub-entry with the main entry for the same loan bill. Only the first
                // match is used.
                DynamicObject entry = entrys.stream().filter(o -> loanBill.getLong("id") == o.getLong("loanbillid")).findFirst().orElse(null);

                if (EmptyUtil.isEmpty(entry)) {
                    continue;
                }

                long loanId = slentryentity.getDynamicObject("s_loanbillno").getLong("id");

                // The key is rebuilt from the main entry's interest bill reference and the loan
                // id. A lookup finds something only when it matches the
                // interest-id-plus-sourcebillid key built in updateInterestSlbank.
                Map<Long, BigDecimal> interestAmtMap = interestMap.get(entry.getString("intbillid") + loanId);
                Map<Long, BigDecimal> interestConverAmtMap = interestConverMap.get(entry.getString("intbillid") + loanId);

                if (EmptyUtil.isEmpty(interestAmtMap)) {
                    continue;
                }

                BigDecimal interestAmt = interestAmtMap.get(bank.getLong("id"));
                BigDecimal interestConverAmt = interestConverAmtMap.get(bank.getLong("id"));

                // Both the interest and the converted interest are overwritten with the interest
                // bill's per-bank values. They are copied, not recalculated.
                slentryentity.set("s_repayinst", interestAmt);
                slentryentity.set("s_convertintamt", interestConverAmt);

                isUpdate = true;
            }

            if (isUpdate) {
                updatedIntBatchBills.add(intBatchBill);
            }
        }

        if (updatedIntBatchBills.size() >0 ) {
            // Uses update rather than save to write the changed batch bills.
            SaveServiceHelper.update(updatedIntBatchBills.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 修复还款单子分录中的利息金额
     * 数据从结息单中获取，不需要重新计算
     */
    private void updateRepayFromInterest(Map<Long, Map<Long, BigDecimal>> interestMap) {

        if (interestMap.size() == 0 ) {
            return;
        }

        // interestMap keys are repayment bill ids (repaymentid of "payprinandinte" interest
        // bills), so only those repayment bills are loaded.
        DynamicObject[] repaySlentrys = TmcDataServiceHelper.load("cfm_repaymentbill", "id,slentryentity.id,slentryentity.s_bank,slentryentity.s_repayinst", new QFilter[]{new QFilter("id", "in", interestMap.keySet())});
        List<DynamicObject> repayBills = new ArrayList<>(repaySlentrys.length);

        for (DynamicObject repaySlentry : repaySlentrys) {
            boolean isUpdate = false;
            Map<Long, BigDecimal> interestEntryMap = interestMap.get(repaySlentry.getLong("id"));
            DynamicObjectCollection slentryentitys = repaySlentry.getDynamicObjectCollection("slentryentity");

            for (DynamicObject slentryentity : slentryentitys) {
                DynamicObject bank = slentryentity.getDynamicObject("s_bank");

                // Sub-entries without a bank, or bills with no interest map, are left unchanged.
                if (EmptyUtil.isEmpty(bank) || interestEntryMap == null) {
                    continue;
                }

                BigDecimal interestAmt = interestEntryMap.get(bank.getLong("id"));

                // A bank that has no value in the interest bill keeps its current repayment
                // interest.
                if (interestAmt == null) {
                    continue;
                }

                slentryentity.set("s_repayinst", interestAmt);
                isUpdate = true;
            }

            if (isUpdate) {
                repayBills.add(repaySlentry);
            }
        }

        if (repayBills.size() > 0 ) {
            SaveServiceHelper.save(repayBills.toArray(new DynamicObject[0]));
        }
    }

    /**
     * @description 将子分录合计与表头金额的差额调整到 MB 分录，有调整时返回 true
     */
    private boolean  updateEntryAmount(DynamicObjectCollection slentryentitys, BigDecimal totalAmount, String field) {
        // Returns true only when an MB entry exists and the sub-entry total differs from
        // totalAmount. Without an MB entry, a mismatch is left as is and the method returns false.
        BigDecimal slTotalAmount = slentryentitys.stream().map(o -> o.getBigDecimal(field)).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);

        DynamicObject entry = slentryentitys.stream().filter(o -> "MB".equals(o.getString("s_bankrole"))).findFirst().orElse(null);

        if (EmptyUtil.isEmpty(entry) || totalAmount.compareTo(slTotalAmount) == 0) {
            return false;
        }

        BigDecimal subAmount = totalAmount.subtract(slTotalAmount);

        BigDecimal intAmount = entry.getBigDecimal(field).add(subAmount);
        // Example: MB 100, other 50, header 180. The difference is 30, so MB becomes 130. A result
        // of zero or less skips the MB-only path.
        if (intAmount.compareTo(BigDecimal.ZERO) > 0) {
            entry.set(field, intAmount);
        } else {
            // Spreads a negative difference over entries in collection order, clamping each at
            // zero and carrying the rest. Example: entries 100 and 50, header 40, difference -110.
            // The first entry becomes 0, leaving -10, and the second becomes 40.
            for (DynamicObject slentryentity : slentryentitys) {
                BigDecimal slAmount = slentryentity.getBigDecimal(field);
                if (slAmount.add(subAmount).compareTo(BigDecimal.ZERO) < 0) {
                    slentryentity.set(field, BigDecimal.ZERO);
                    subAmount = subAmount.add(slAmount);
                } else {
                    slentryentity.set(field, slAmount.add(subAmount));
                    subAmount = BigDecimal.ZERO;
                }

                if (subAmount.compareTo(BigDecimal.ZERO) == 0) {
                    break;
                }
            }
        }

        return true;
    }

    /**
     * @description 修复多银行还款单子分录还款金额,按银行划分
     */
    private void updateRepaySlbank(Set<Long> repayIds) {
        if (EmptyUtil.isEmpty(repayIds)) {
            return;
        }

        // Each main loan entry is reconciled only against the sub-entries that point at the same
        // loan bill.
        DynamicObject[] repayBills = TmcDataServiceHelper.load("cfm_repaymentbill", "billno,currency,loans.e_loanbill,loans.e_repayamount,slentryentity.s_loanbillno,slentryentity.s_loanamount,slentryentity.s_bankrole,slentryentity.s_repayamount,slentryentity.s_bank", new QFilter[]{new QFilter("id", "in", repayIds)});

        for (DynamicObject repayBill : repayBills) {
            DynamicObject currency = repayBill.getDynamicObject("currency");
            DynamicObjectCollection loans = repayBill.getDynamicObjectCollection("loans");
            DynamicObjectCollection slentryentity = repayBill.getDynamicObjectCollection("slentryentity");

            for (DynamicObject loan : loans) {
                if (EmptyUtil.isEmpty(loan.getDynamicObject("e_loanbill"))) {
                    continue;
                }
                // Falls back to 4 decimal places when the bill has no currency.
                int amtPrecision = EmptyUtil.isNoEmpty(currency) ? currency.getInt("amtprecision") : 4;
                updateSlEntry(slentryentity, loan.getDynamicObject("e_loanbill").getLong("id"), loan.getBigDecimal("e_repayamount"), amtPrecision);
            }
        }

        // Saves every loaded bill, whether or not any sub-entry value changed.
        SaveServiceHelper.save(repayBills);
    }

    /**
     * Brings the sub-entry repayment amounts for one loan bill into line with that loan's
     * main-entry repayAmount, keeping each entry at or below its own loan amount where possible.
     */
    private void updateSlEntry(DynamicObjectCollection slentryentity, long loanId, BigDecimal repayAmount, int amtPrecision) {
        List<DynamicObject> slEntrys = slentryentity.stream().filter(o -> EmptyUtil.isNoEmpty(o.getDynamicObject("s_loanbillno")) && loanId == o.getDynamicObject("s_loanbillno").getLong("id")).collect(Collectors.toList());
        BigDecimal slTotalAmount = slEntrys.stream().map(o -> o.getBigDecimal("s_repayamount")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
        BigDecimal slTotalLoanAmount = slEntrys.stream().map(o -> o.getBigDecimal("s_loanamount")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);

        /*子分录还款合计为零时，按子分录放款金额比例分摊还款金额（放款金额合计也为零时无从分摊）*/
        if (BigDecimal.ZERO.compareTo(slTotalAmount) == 0 && BigDecimal.ZERO.compareTo(slTotalLoanAmount) != 0) {
            for (DynamicObject slEntry : slEntrys) {
                // Example: repay 300 with loan amounts 200 and 100 gives 200 and 100, each rounded
                // to amtPrecision.
                slEntry.set("s_repayamount", slEntry.getBigDecimal("s_loanamount").multiply(repayAmount).divide(slTotalLoanAmount, amtPrecision, RoundingMode.HALF_UP));
            }
        }

        // Recalculated because the proportional split above may have changed the entries, and
        // rounding can leave a small remainder.
        slTotalAmount = slEntrys.stream().map(o -> o.getBigDecimal("s_repayamount")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
        BigDecimal subAmount = repayAmount.subtract(slTotalAmount);
        DynamicObject entry = slEntrys.stream().filter(o -> "MB".equals(o.getString("s_bankrole"))).findFirst().orElse(null);

        // 差额优先调整到 MB 分录，调整后不超过其放款金额即结束
        if (EmptyUtil.isNoEmpty(entry)) {
            BigDecimal slloanAmount = entry.getBigDecimal("s_loanamount");
            BigDecimal slrepayAmount = entry.getBigDecimal("s_repayamount").add(subAmount);
            // Example: MB loan 200, repay 100, difference 50. The new value 150 does not exceed
            // 200, so only MB changes and the method returns.
            if (slloanAmount.compareTo(slrepayAmount)>=0) {
                entry.set("s_repayamount", slrepayAmount);
                return;
            }
        }

        // 否则逐条分录调整，每条不超过其放款金额
        for (DynamicObject slEntry : slEntrys) {
            BigDecimal slloanAmount = slEntry.getBigDecimal("s_loanamount");
            BigDecimal slrepayAmount = slEntry.getBigDecimal("s_repayamount").add(subAmount);
            // If adding the remainder would go over the entry's loan amount, the entry is capped
            // at that amount and only the amount actually added is taken off the remainder.
            // Example: loan 200, repay 100, remainder 150 sets 200 and leaves 50 for the next
            // entry.
            if (slrepayAmount.compareTo(slloanAmount) > 0) {
                BigDecimal tempAmt = slloanAmount.subtract(slEntry.getBigDecimal("s_repayamount"));
                slEntry.set("s_repayamount", slloanAmount);
                subAmount = subAmount.subtract(tempAmt);
            } else {
                slEntry.set("s_repayamount", slrepayAmount);
                subAmount = BigDecimal.ZERO;
            }

            if (subAmount.compareTo(BigDecimal.ZERO) == 0) {
                break;
            }
        }
    }

    /**
     * @description 查询主分录与子分录金额不一致的多银行单据id
     */
    private Set<Long> repaySlbankUpate() {
        // Main loan entries of non-draft multi-bank repayment bills. Only bills that have at least
        // one sub-entry are included.
        DataSet repayDs = QueryServiceHelper.queryDataSet("repaySlbankUpate", "cfm_repaymentbill", "id repayid,loans.e_loanbill loanid,loans.e_repayamount repayamount", new QFilter[]{new QFilter("loantype", "=", "sl").and("billstatus", "!=", BillStatusEnum.SAVE.getValue()).and("slentryentity.id", ">", 0)}, null);
        DataSet repaySlDs = QueryServiceHelper.queryDataSet("repaySlbankUpate_sl", "cfm_repaymentbill", "id slrepayid,slentryentity.s_loanbillno slloanid,slentryentity.s_repayamount slrepayamount", new QFilter[]{new QFilter("loantype", "=", "sl").and("billstatus", "!=", BillStatusEnum.SAVE.getValue())}, null);
        // Sums the sub-entry repayment per bill and loan bill so it lines up row for row with the
        // main loan entries.
        repaySlDs = repaySlDs.groupBy(new String[]{"slrepayid","slloanid"}).sum("slrepayamount").finish();

        // A loan with no sub-entries joins as null, is treated as 0, and is reported whenever its
        // main repayment amount is non-zero. A bill id can appear in several rows, but the Set
        // keeps it once.
        DataSet diffSlbankDs = repayDs.leftJoin(repaySlDs).on("repayid", "slrepayid").on("loanid", "slloanid").select(new String[]{"repayid","loanid","repayamount","slrepayamount"}).finish().updateField("slrepayamount", "case when slrepayamount=null then 0 else slrepayamount end").filter("repayamount!=slrepayamount");
        Set<Long> repayIds = new HashSet<>();

        // Every exit path closes the DataSet after use.
        if (diffSlbankDs.isEmpty()) {
            diffSlbankDs.close();
            return repayIds;
        }

        for (Row diffSlbank : diffSlbankDs) {
            repayIds.add(diffSlbank.getLong("repayid"));
        }
        diffSlbankDs.close();

        return repayIds;
    }

    /**
     * @description 查询多银行结息单与主分录与子分录金额不一致的多银行单据id
     */
    private Set<Long> interestSlbankUpdate() {
        DataSet interestDs = QueryServiceHelper.queryDataSet("interestSlbankUpdate", "cfm_interestbill", "id,actualinstamt intamount,convertintamt conintamount", new QFilter[]{new QFilter("loantype", "=", "sl").and("billstatus", "!=", BillStatusEnum.SAVE.getValue())}, null);
        DataSet interestSlDs = QueryServiceHelper.queryDataSet("interestSlbankUpdate_sl", "cfm_interestbill", "id slid,slentryentity.s_repayinst slintamount,slentryentity.s_convertintamt slconintamount", new QFilter[]{new QFilter("loantype", "=", "sl").and("billstatus", "!=", BillStatusEnum.SAVE.getValue())}, null);
        // Nulls are replaced by 0 before grouping so that empty sub-entries do not break the
        // per-bill sums.
        interestSlDs = interestSlDs.updateField("slintamount", "case when slintamount=null then 0 else slintamount end").updateField("slconintamount", "case when slconintamount=null then 0 else slconintamount end").groupBy(new String[]{"slid"}).sum("slintamount").sum("slconintamount").finish();

        // A bill is selected when either the interest total or the converted interest total
        // differs from its sub-entries.
        DataSet diffInterestDs = interestDs.leftJoin(interestSlDs).on("id", "slid").select(new String[]{"id","intamount","conintamount","slintamount","slconintamount"}).finish().filter("intamount!=slintamount or conintamount!=slconintamount");
        Set<Long> interestIds = new HashSet<>();

        if (diffInterestDs.isEmpty()) {
            diffInterestDs.close();
            return interestIds;
        }

        for (Row diffInterest : diffInterestDs) {
            interestIds.add(diffInterest.getLong("id"));
        }
        diffInterestDs.close();
        return interestIds;
    }
}
