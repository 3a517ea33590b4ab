/*
 * Answers guarantee-use questions for a business bill, based on its entity: which field holds the
 * business amount, which guarantee records a credit limit carries, and how the amount is split
 * among creditors. Only the syndicated draw bill and the bond issue are treated as having several
 * creditors. The field mapping and the flag both read that one list, and getBankSyncMap fills its
 * map only for those two entities.
 */
package kd.tmc.fbp.common.helper;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.FinOrgTypeEnum;

/**
 * 担保使用工具：业务单据字段映射、授信额度的担保记录、多债权人（银团、债券投资人）的分摊金额
 */
public class GuaranteeUseHelper {

    /** 有多个债权人的单据：银团贷款的提款单、债券发行 */
    private static final List<String> MULTI_CREDITOR_ENTITIES = Arrays.asList("cfm_loanbill", "cfm_loanbill_bond");

    /**
     * 取单据上业务含义对应的字段名：bizamount 为业务金额（提款单、债券发行为提款金额，合同、保函等为金额），其余原样返回
     */
    public static String getBizPropName(String entityName, String prop) {
        if (!"bizamount".equals(prop)) {
            return prop;
        }
        // For example, bizamount maps to drawamount on cfm_loanbill_bond and to amount on any
        // entity outside the list.
        return MULTI_CREDITOR_ENTITIES.contains(entityName) ? "drawamount" : "amount";
    }

    /**
     * 查询授信额度上登记的担保使用记录（gsrcbillid 为授信额度 id），每行的 gcontract 为担保合同 id
     */
    public static DynamicObjectCollection getGuaranteeUseBills(long creditLimitId) {
        // Returns plain query rows carrying only id, gcontract, gamount and gratio, not full
        // bills.
        return QueryServiceHelper.query("gm_guaranteeuse", "id,gcontract,gamount,gratio",
                new QFilter[]{new QFilter("gsrcbillid", "=", creditLimitId)});
    }

    /**
     * 各债权人分摊的业务金额，键为 债权人类型 + 债权人 id：
     * 债券发行取投资人分录；提款单取银团分录，银行类金融机构为 bank，其余为 finorg
     */
    public static Map<String, BigDecimal> getBankSyncMap(String entityName, DynamicObject bill) {
        // The key is the creditor type text joined directly to the id, so bank and 1001 give
        // bank1001. A later row with the same key overwrites the earlier amount, and entities
        // other than these two get an empty map.
        Map<String, BigDecimal> bankSyncMap = new HashMap<>(8);
        if ("cfm_loanbill_bond".equals(entityName)) {
            for (DynamicObject row : bill.getDynamicObjectCollection("investor_entry")) {
                bankSyncMap.put(row.getString("e_investortype") + row.getLong("e_investorid"), row.getBigDecimal("e_investamount"));
            }
        } else if ("cfm_loanbill".equals(entityName)) {
            for (DynamicObject row : bill.getDynamicObjectCollection("banksyndicate_entry")) {
                DynamicObject bank = row.getDynamicObject("e_bank");
                // Rows without a bank are skipped rather than added under a key.
                if (bank == null) {
                    continue;
                }
                // Reads the category code through the bank's finorgtype reference. Any code other
                // than BANK's, including a missing one, counts as finorg.
                boolean isBank = FinOrgTypeEnum.BANK.getValue().equals(bank.getString("finorgtype.type"));
                bankSyncMap.put((isBank ? "bank" : "finorg") + bank.getLong("id"), row.getBigDecimal("e_shareamount"));
            }
        }
        return bankSyncMap;
    }

    /**
     * 单据是否可有多个债权人（担保使用记录按债权人区分）
     */
    public static boolean getMultiCreditorFlag(String entityName) {
        return MULTI_CREDITOR_ENTITIES.contains(entityName);
    }
}
