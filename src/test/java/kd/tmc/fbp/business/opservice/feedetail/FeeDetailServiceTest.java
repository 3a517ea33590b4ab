/*
 * Tests the fee-detail operation services that turn a business bill's fee-detail rows into fee
 * bills and keep them in step. Each linkgen row gets its own fee bill, and a repeat save updates
 * or deletes those fee bills to match the rows. A row carrying a fee number adds one settlement
 * row to an existing fee bill, and unaudit resets the state of the fee bills and settlement rows
 * tied to the bill.
 */
package kd.tmc.fbp.business.opservice.feedetail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.tmc.fbp.business.DbTestBase;
import kd.tmc.fbp.example.RunJob;

class FeeDetailServiceTest extends DbTestBase {

    /**
     * Insert prefix for fee-detail rows; callers append the value tuples.
     */
    private static final String FD = "insert into t_lc_lettercredit_feedetail (fentryid, fid, fseq, ffeesource, ffeeproducttype, ffeeamt, ffeecurrencyid) values ";

    /**
     * Sets entity, ids and var.FeeDetailEditPageSaveOp (the entity name), then turns each
     * "key=value" into var.key. For example, "byInit=true" becomes var.byInit = true. Only the
     * text between the first and second = is kept as the value.
     */
    private static OperationResult run(Object job, String entity, long id, String... vars) throws Exception {
        Map<String, String> params = new HashMap<>(Map.of("entity", entity, "ids", String.valueOf(id), "var.FeeDetailEditPageSaveOp", entity));
        for (String var : vars) {
            params.put("var." + var.split("=")[0], var.split("=")[1]);
        }
        return (OperationResult) RunJob.run(job, params);
    }

    private static OperationResult save(String entity, long id, String... vars) throws Exception {
        return run(new FeeDetailSaveOrSubmitOpService(), entity, id, vars);
    }

    private static String dec(Object v) {
        // stripTrailingZeros makes comparisons independent of column scale; for example, 100.0000
        // becomes "100".
        return ((BigDecimal) v).stripTrailingZeros().toPlainString();
    }

    @Test
    void submitBuildsOneFeeBillPerLinkgenRow() throws Exception {
        // Bill 100 is in status B and has two linkgen fee rows, 12.5 in currency 1 and 30 in
        // currency 2.
        sql("insert into t_bd_org (fid) values (10)", "insert into t_bd_currency (fid) values (1), (2)",
                "insert into t_lc_lettercredit (fid, fbillno, fbillstatus, forgid, fcreditno) values (100, 'LC-1', 'B', 10, 'CR-9')",
                FD + "(1, 100, 1, 'linkgen', 'lc_lettercredit', 12.5, 1), (2, 100, 2, 'linkgen', 'lc_lettercredit', 30, 2)");

        save("lc_lettercredit", 100);

        // Each fee bill is submitted (status B) with org 10, creator 1 and source linkgen. Its
        // entry links back to bill 100 with product type 4, credit number CR-9, and a detail
        // amount equal to the pay amount.
        assertEquals(2L, value("select count(*) from t_cfm_feebill b join t_cfm_feebill_entry e on e.fid = b.fid where b.fbillstatus = 'B'"
                + " and b.forgid = 10 and b.fcreatorid = 1 and b.ffeesource = 'linkgen' and e.fsrcbillid = 100 and e.fsrcbillno = 'LC-1'"
                + " and e.fproducttype = 4 and e.fcreditno = 'CR-9' and e.ffeedetailamt = b.fpayamt"));
        // Fee bill numbers carry the CFM_FEEBILL- prefix and differ per fee bill.
        assertEquals(2L, value("select count(distinct fbillno) from t_cfm_feebill where fbillno like 'CFM_FEEBILL-%'"));
        assertEquals(2L, value("select count(*) from t_cfm_feebill where fpayamt = 12.5 and fcurrencyid = 1 or fpayamt = 30 and fcurrencyid = 2"));

        // 编辑页回填了登记单 id、分录 id、编号后再次保存：保留 id、编号、创建人、创建时间，删掉的行其登记单随之删除
        sql("update t_lc_lettercredit_feedetail d set ffeebillid = (select e.fid from t_cfm_feebill_entry e where e.ffeedetailamt = d.ffeeamt),"
                        + " ffeebillentryid = (select e.fentryid from t_cfm_feebill_entry e where e.ffeedetailamt = d.ffeeamt),"
                        + " ffeebillnum = (select b.fbillno from t_cfm_feebill b where b.fpayamt = d.ffeeamt)",
                "update t_cfm_feebill set fcreatorid = 7, fcreatetime = '2024-01-02 00:00:00'",
                "update t_lc_lettercredit_feedetail set ffeeamt = 20 where fentryid = 1",
                "delete from t_lc_lettercredit_feedetail where fentryid = 2");
        // These are captured after the back-fill so the second save can be checked against the
        // same id and number.
        Object id = value("select ffeebillid from t_lc_lettercredit_feedetail");
        Object no = value("select ffeebillnum from t_lc_lettercredit_feedetail");

        save("lc_lettercredit", 100);

        assertEquals(1L, value("select count(*) from t_cfm_feebill"));
        // Pay amount 20 shows the kept fee bill was updated in place, not recreated.
        assertEquals(id, value("select fid from t_cfm_feebill where fcreatorid = 7 and fcreatetime = '2024-01-02 00:00:00' and fpayamt = 20"));
        assertEquals(no, value("select fbillno from t_cfm_feebill"));
    }

    @Test
    void initTakesEveryRowAndAmountPastMaximumSavesNothing() throws Exception {
        // Bill 100 is in status A with one hand-entered row, which byInit lets the save take.
        sql("insert into t_bd_org (fid) values (10)", "insert into t_lc_lettercredit (fid, fbillno, fbillstatus, forgid) values (100, 'LC-1', 'A', 10)",
                FD + "(1, 100, 1, 'hand', ' ', 3, 1)");
        save("lc_lettercredit", 100, "byInit=true");
        // The fee bill takes the business bill's status A.
        assertEquals(1L, value("select count(*) from t_cfm_feebill where fbillstatus = 'A' and fpayamt = 3"));

        // 9999999999999.999 exceeds Constants.MAX_VALUE (9999999999999.99) by 0.009.
        sql(FD + "(2, 100, 2, 'hand', ' ', 9999999999999.999, 1)");
        // The save reports the error in the result rather than throwing. The count staying at one
        // shows this save wrote nothing.
        assertEquals("支付金额超出最大值。", save("lc_lettercredit", 100, "byInit=true").getMessage());
        assertEquals(1L, value("select count(*) from t_cfm_feebill"));
    }

    @Test
    void feeNumberRowAddsOneSettlementRowToItsFeeBill() throws Exception {
        // Arrival 200 belongs to letter of credit 100 and has one row whose fee number FEE-500
        // points at existing fee bill 500 with pay amount 100.
        sql("insert into t_bd_org (fid) values (10)", "insert into t_lc_lettercredit (fid, fnumber) values (100, 'LCN-1')",
                "insert into t_lc_arrival (fid, fbillno, fbillstatus, forgid, flettercreditid, farrivalno) values (200, 'AR-1', 'B', 10, 100, 'ARN-1')",
                "insert into t_cfm_feebill (fid, fbillno, fbillstatus, ffeesource, fpayamt) values (500, 'FEE-500', 'C', 'hand', 100)",
                "insert into t_lc_arrival_feedetail (fentryid, fid, fseq, ffeesource, ffeeamt, ffeenumber, ffeebillid) values (1, 200, 1, 'hand', 40, 'FEE-500', 500)");

        // The bill is saved twice to show the settlement row is not duplicated.
        save("lc_arrival", 200, "confirm=true");
        save("lc_arrival", 200, "confirm=true");

        // The settlement row is noaudit, with ratio and detail amount 40, product type 5, the
        // letter of credit number LCN-1, and arrival number ARN-1.
        assertEquals(1L, value("select count(*) from t_cfm_feebill_entry where fid = 500 and fsrcbillid = 200 and fsrcbillno = 'AR-1'"
                + " and fsrcstatus = 'noaudit' and ffeeratio = 40 and ffeedetailamt = 40 and fproducttype = 5 and fcreditno = 'LCN-1' and farrisubno = 'ARN-1'"));
        assertEquals(1L, value("select count(*) from t_cfm_feebill_entry"));
        // fenpayamt ends equal to fee bill 500's pay amount of 100.
        assertEquals("100", dec(value("select fenpayamt from t_cfm_feebill where fid = 500")));
    }

    @Test
    void unauditReopensFeeBillAndSettlementRow() throws Exception {
        // Fee bill 500 (hand, fenpayamt 60) holds an audited settlement row from bill 200. Linkgen
        // fee bill 600 holds a row with a blank status.
        sql("insert into t_lc_arrival (fid, fbillno, fbillstatus) values (200, 'AR-1', 'C')",
                "insert into t_cfm_feebill (fid, fbillstatus, ffeesource, fpayamt, fenpayamt) values (500, 'C', 'hand', 100, 60), (600, 'C', 'linkgen', 5, 0)",
                "insert into t_cfm_feebill_entry (fentryid, fid, fseq, fsrcbillid, fsrcstatus, ffeedetailamt) values (1, 500, 1, 200, 'audit', 40), (2, 600, 1, 200, ' ', 5)");

        run(new FeeDetailUnAuditService(), "lc_arrival", 200);

        // Hand fee bill 500 stays C, while linkgen fee bill 600 goes back to A.
        assertEquals("C|A", value("select listagg(fbillstatus, '|') within group (order by fid) from t_cfm_feebill"));
        // The settlement row returns to noaudit, and fee bill 500's fenpayamt goes from 60 back to
        // its pay amount of 100.
        assertEquals("noaudit", value("select fsrcstatus from t_cfm_feebill_entry where fentryid = 1"));
        assertEquals("100", dec(value("select fenpayamt from t_cfm_feebill where fid = 500")));
        // Row 2 had no status and keeps it blank.
        assertNotNull(value("select fid from t_cfm_feebill_entry where fentryid = 2 and fsrcstatus = ' '"));
    }
}
