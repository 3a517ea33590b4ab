/*
 * Supplies the loan-contract details that the inherited change-bill audit flow asks for: no extra
 * custom properties, the table that keeps pre-change snapshots, the history entry on the source
 * bill and the version prefix.
 */
package kd.tmc.fbp.example;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fbp.business.opservice.changebill.AbstractChangeBillAuditService;

/**
 * 示例：产品模块写的借款合同变更单审核回写服务（变更单 cfm_loancontract_chg 改借款合同 cfm_loancontractbill）
 */
public class LoanContractChangeAuditService extends AbstractChangeBillAuditService {

    @Override
    protected void dealCustomProps(DynamicObject srcBill, DynamicObject changeBill) {
        // 借款合同没有需要单独处理的自定义属性
    }

    @Override
    protected String getHistoryTableName() {
        return "cfm_loancontract_his";
    }

    @Override
    protected String getHistoryEntityName() {
        return "changehistory";
    }

    @Override
    protected String getHistoryVersionPrefix() {
        return "V";
    }
}
