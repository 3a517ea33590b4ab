/*
 * Tests the loan contract change-audit service on seeded tables. Each row of a change bill's entry
 * names a field, an optional entry and source entry, a value type, and the new value. The audit
 * writes these into the contract header, bank entries, multi-basedata and attachments, and it
 * stores a versioned history with a snapshot of the prior state. Other tests check that two change
 * bills audited together each update their own contract, and that deleteInvalidRows prunes bad
 * entry rows.
 */
package kd.tmc.fbp.business.opservice.changebill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.business.DbTestBase;
import kd.tmc.fbp.example.LoanContractChangeAuditService;
import kd.tmc.fbp.example.RunJob;

class ChangeBillAuditServiceTest extends DbTestBase {
    /**
     * Query template for contract 100. The first %s is the select list and the second is a table
     * suffix: empty for the header, or for example "_bank_entry".
     */
    private static final String C = "select %s from t_cfm_loancontractbill%s where fid = 100";

    @Test
    void auditWritesChangesIntoContractAndKeepsHistory() throws Exception {
        // Contract 100 starts with name old, project 1, bank row 11 (bank 21, ratio 0.6) and
        // attachment 31. Bill 200 changes text, date, boolean and basedata fields, with basedata
        // values carried in fsrcbillid. It edits existing row 11 through fsrcbillentryid 11 and
        // adds a new bank row keyed by fsrcentryid 2, whose bank and ratio arrive on separate
        // rows. It also sets guarantors 41,42 and names attachment entry 209, whose file 32 sits
        // in chg_att.
        sql("insert into t_bos_user (fid) values (5)", "insert into t_bd_project (fid) values (1), (2)",
                "insert into t_bd_finorginfo (fid) values (21), (22), (23)", "insert into t_bd_customer (fid) values (41), (42)",
                "insert into t_bd_attachment (fid) values (31), (32)",
                "insert into t_cfm_loancontractbill (fid, fcontractname, fprojectid) values (100, 'old', 1)",
                "insert into t_cfm_loancontractbill_bank_entry (fentryid, fid, fseq, fe_bankid, fe_ratio) values (11, 100, 1, 21, 0.6)",
                "insert into t_cfm_loancontractbill_attachments (fpkid, fid, fbasedataid) values (91, 100, 31)",
                "insert into t_cfm_loancontract_chg (fid, fbillno, fsrcbillpk, fsrcbilltype, fchgreason, fmodifierid) values "
                        + "(200, 'BG-1', 100, 'cfm_loancontractbill', 'extend', 5), (210, 'BG-2', 100, 'cfm_loancontractbill', 'rename', 5)",
                "insert into t_cfm_loancontract_chg_entryentity (fentryid, fid, fseq, fsrcentryid, ffieldname, fentryname, "
                        + "fsrcbillentryid, fnewvalue, finfotype, fsrcbillid) values "
                        + "(201, 200, 1, ' ', 'contractname', ' ', 0, 'new', 'text', ' '),"
                        + "(202, 200, 2, ' ', 'enddate', ' ', 0, '2026-06-30', 'date', ' '),"
                        + "(203, 200, 3, ' ', 'issyncdraw', ' ', 0, 'true', 'boolean', ' '),"
                        + "(204, 200, 4, ' ', 'project', ' ', 0, ' ', 'basedata', '2'),"
                        + "(205, 200, 5, '1', 'e_bank', 'bank_entry', 11, ' ', 'basedata', '22'),"
                        + "(206, 200, 6, '2', 'e_bank', 'bank_entry', 0, ' ', 'basedata', '23'),"
                        + "(207, 200, 7, '2', 'e_ratio', 'bank_entry', 0, '0.4', 'text', ' '),"
                        + "(208, 200, 8, '1', 'e_guarantors', 'bank_entry', 11, ' ', 'mulbasedata', '41,42'),"
                        + "(209, 200, 9, ' ', 'attachments', ' ', 0, ' ', 'attachment', ' '),"
                        + "(211, 210, 1, ' ', 'contractname', ' ', 0, 'third', 'text', ' ')",
                "insert into t_cfm_loancontract_chg_att (fpkid, fid, fbasedataid) values (301, 209, 32)");

        // Parameters give the entity and a comma-separated id list; only bill 200 is audited here.
        RunJob.run(new LoanContractChangeAuditService(), Map.of("entity", "cfm_loancontract_chg", "ids", "200"));

        // Expected header values: name new, the end date read back as a midnight timestamp, the
        // boolean stored as 1, project 2, and modifier 5 taken from the change bill.
        assertEquals("new|2026-06-30 00:00:00|1|2|5", value(String.format(C,
                "concat_ws('|', fcontractname, fenddate, fissyncdraw, fprojectid, fmodifierid)", "")));
        assertNotNull(value(String.format(C, "fmodifytime", "")));
        // Row 1 keeps ratio 0.6 but gets bank 22. The new row is added at seq 2 with bank 23 and
        // ratio 0.4.
        assertEquals("1:22:0.6|2:23:0.4", value(String.format(C, "listagg(concat_ws(':', fseq, fe_bankid, "
                + "cast(fe_ratio as decimal(5,1))), '|') within group (order by fseq)", "_bank_entry")));
        // Guarantors are stored in t_cfm_loancontractbill_bg under bank entry id 11.
        assertEquals("41,42", value("select listagg(fbasedataid) within group (order by fbasedataid) from t_cfm_loancontractbill_bg where fid = 11"));
        // Attachments are replaced rather than merged: only 32 remains.
        assertEquals("32", value(String.format(C, "listagg(fbasedataid)", "_attachments")));
        assertEquals("V1|200|BG-1|extend", value(String.format(C,
                "concat_ws('|', fversion, fchangebillid, fchangebillno, fchangereason)", "_changehistory")));
        // The V1 snapshot records the pre-change header, entries and attachments.
        String before = (String) value("select fsnapshot from t_cfm_loancontract_his where fbillid = 100 and fversion = 'V1'");
        assertTrue(before.contains("contractname=old") && before.contains("project=1") && before.contains("e_bank=21")
                && before.contains("fbasedataid=31"), before);

        // A second change bill on the same contract adds version V2, whose snapshot shows the
        // state the first audit produced.
        RunJob.run(new LoanContractChangeAuditService(), Map.of("entity", "cfm_loancontract_chg", "ids", "210"));

        assertEquals("third", value(String.format(C, "fcontractname", "")));
        assertEquals("V1,V2", value(String.format(C, "listagg(fversion) within group (order by fseq)", "_changehistory")));
        assertTrue(((String) value("select fsnapshot from t_cfm_loancontract_his where fversion = 'V2'")).contains("contractname=new"));
    }

    @Test
    void auditOfTwoChangeBillsAddsEachNewRowToItsOwnContract() throws Exception {
        // Contracts 400 and 500 each have one bank row at seq 1, and each change bill adds a row
        // keyed by fsrcentryid 2.
        sql("insert into t_bos_user (fid) values (5)", "insert into t_bd_finorginfo (fid) values (21), (53), (54)",
                "insert into t_cfm_loancontractbill (fid) values (400), (500)",
                "insert into t_cfm_loancontractbill_bank_entry (fentryid, fid, fseq, fe_bankid) values (41, 400, 1, 21), (51, 500, 1, 21)",
                "insert into t_cfm_loancontract_chg (fid, fsrcbillpk, fsrcbilltype, fmodifierid) values "
                        + "(600, 400, 'cfm_loancontractbill', 5), (700, 500, 'cfm_loancontractbill', 5)",
                "insert into t_cfm_loancontract_chg_entryentity (fentryid, fid, fseq, fsrcentryid, ffieldname, fentryname, "
                        + "fsrcbillentryid, fnewvalue, finfotype, fsrcbillid) values "
                        + "(601, 600, 1, '2', 'e_bank', 'bank_entry', 0, ' ', 'basedata', '53'),"
                        + "(602, 600, 2, '2', 'e_ratio', 'bank_entry', 0, '0.4', 'text', ' '),"
                        + "(701, 700, 1, '2', 'e_bank', 'bank_entry', 0, ' ', 'basedata', '54'),"
                        + "(702, 700, 2, '2', 'e_ratio', 'bank_entry', 0, '0.6', 'text', ' ')");

        // Both bills are audited in one run.
        RunJob.run(new LoanContractChangeAuditService(), Map.of("entity", "cfm_loancontract_chg", "ids", "600,700"));

        // Each contract gains exactly one row at seq 2 with its own bank and ratio. The seeded
        // rows, inserted without a ratio, read as 0.0.
        assertEquals("400:1:21:0.0|400:2:53:0.4|500:1:21:0.0|500:2:54:0.6", value("select listagg(concat_ws(':', fid, fseq, fe_bankid, "
                + "cast(fe_ratio as decimal(5,1))), '|') within group (order by fid, fseq) from t_cfm_loancontractbill_bank_entry"));
    }

    @Test
    void deleteInvalidRowsDropsRowsWithoutKeyAndRepeatedSeq() throws Exception {
        // Row 12 has bank 0, and row 13 repeats row 11's seq 1.
        sql("insert into t_bd_finorginfo (fid) values (21), (22), (23)",
                "insert into t_cfm_loancontractbill (fid) values (100)",
                "insert into t_cfm_loancontractbill_bank_entry (fentryid, fid, fseq, fe_bankid) values "
                        + "(11, 100, 1, 21), (12, 100, 2, 0), (13, 100, 1, 22), (14, 100, 3, 23)");
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(100L, "cfm_loancontractbill");

        // deleteInvalidRows edits the loaded object in memory, so the assertion reads the
        // collection rather than the table.
        new LoanContractChangeAuditService().deleteInvalidRows(bill, "bank_entry");

        // Row 11 is kept over 13, which repeats its seq, and row 12 is dropped for bank 0.
        assertEquals("[11, 14]", bill.getDynamicObjectCollection("bank_entry").stream().map(r -> r.getPkValue()).toList().toString());
    }
}
