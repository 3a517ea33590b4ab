/*
 * Runs GuaranteeUseSaveOrSubmitValidator through RunJob for chosen bills and operations, and
 * compares the "id: message" errors it returns, in id order. Before each test, data() seeds
 * guarantee contracts and a loan contract whose guarantee way is '2'. It also seeds loan bills 1
 * to 7 and 9, each drawing 100 under that contract, their guarantee-use rows, and org 5's
 * 'isrelatedebt' parameter. Each test then varies the bills or options.
 */
package kd.tmc.fbp.business.validate.guaranteeuse;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.tmc.fbp.business.DbTestBase;
import kd.tmc.fbp.example.RunJob;

class GuaranteeUseSaveOrSubmitValidatorTest extends DbTestBase {

    @BeforeEach
    void data() {
        // 担保合同 11 已审核/保证，12 未审核，13 抵押；贷款合同担保方式为保证（2），提款金额 100；组织 5 开启 isrelatedebt
        sql("insert into t_bd_org (fid) values (5)",
                "insert into t_gm_guaranteevarieties (fid) values (1)",
                "insert into t_gm_guaranteecontract (fid, fbillno, fguaranteeno, fbillstatus, fguaranteeway, fguaranteeid) values "
                        + "(11, 'GC11', 'G11', 'C', '2', 1), (12, 'GC12', 'G12', 'A', '2', 1), (13, 'GC13', 'G13', 'C', '4', 1)",
                "insert into t_cfm_loancontractbill (fid, fguarantee) values (100, '2')",
                "insert into t_cfm_loanbill (fid, forgid, fdrawamount, floancontractbillid) values "
                        + "(1, 5, 100, 100), (2, 5, 100, 100), (3, 5, 100, 100), (4, 5, 100, 100), (5, 5, 100, 100), "
                        + "(6, 5, 100, 100), (7, 5, 100, 100), (9, 5, 100, 100)",
                "insert into t_gm_guaranteeuse (fid, fgsrcbillid, fgcontractid, fgamount, fgratio, fgexchrate, fgcreditortype, fgcreditor) values "
                        + "(21, 1, 11, 50, 50, 1, ' ', 0), (22, 2, 11, 50, 40, 1, ' ', 0), (23, 3, 12, 50, 50, 1, ' ', 0), "
                        + "(24, 4, 11, 50, 50, 0, ' ', 0), (25, 5, 11, 50, 50, 1, ' ', 0), (26, 5, 11, 50, 50, 1, ' ', 0), "
                        + "(27, 5, 11, 50, 50, 1, ' ', 0), (28, 6, 13, 50, 50, 1, ' ', 0), "
                        + "(29, 9, 11, 50, 50, 1, 'bank', 7), (30, 9, 11, 50, 50, 1, 'bank', 7), (31, 8, 11, 50, 50, 1, ' ', 0)",
                "insert into t_tmc_appparam (fid, fappid, forg, fparamkey, fparamvalue) values (1, 'gm', 5, 'isrelatedebt', 'true')");
    }

    private static Object run(String entity, String ids, String op, String... var) throws Exception {
        // A variable name adds the key "var." plus that name with value "1"; only the first name
        // given is used.
        Map<String, String> params = var.length == 0 ? Map.of("entity", entity, "ids", ids, "op", op)
                : Map.of("entity", entity, "ids", ids, "op", op, "var." + var[0], "1");
        return RunJob.run(new GuaranteeUseSaveOrSubmitValidator(), params);
    }

    @Test
    void auditedEnsureContractAtMatchingRatioPasses() throws Exception {
        // Use 21 gives 50 / 100 = 50%, equal to its ratio 50, on audited ensure contract 11.
        assertEquals(List.of(), run("cfm_loanbill", "1", "save"));
    }

    @Test
    void errorBranches() throws Exception {
        // 银团提款单（多债权人）：同一合同同一债权人两行也算重复；重复提示每单只出一次
        sql("insert into t_bd_finorgtype (fid, ftype) values (1, '0')", "insert into t_bd_finorginfo (fid, ffinorgtypeid) values (7, 1)",
                "insert into t_cfm_loanbill_banksyndicate_entry (fentryid, fid, fseq, fe_bankid, fe_shareamount) values (1, 9, 1, 7, 100)");
        // Each bill trips one check. Bill 2 has ratio 40 against 50%. Bill 3 uses unaudited
        // contract 12. Bill 4 has exchange rate 0. Bill 5 has three rows on contract 11. Bill 6
        // uses mortgage contract 13, reported by its bill number GC13. Bill 7 has no rows. Bill 9
        // has two rows with creditor bank 7.
        assertEquals(List.of("2: 第1行，担保合同G11所在分录行中担保金额除以单据业务金额所得与担保比例不匹配。",
                "3: 第1行，担保合同G12非审核状态。", "4: 第1行，折算汇率不能为空。", "5: 担保信息中担保合同G11存在重复。",
                "6: 担保合同【GC13】的担保方式与单据不匹配。", "7: 担保方式为保证、抵押、质押时，请先填写担保信息。",
                "9: 担保信息中担保合同G11存在重复。"), run("cfm_loanbill", "2,3,4,5,6,7,9", "save"));

        sql("insert into t_gm_letterofguarantee (fid, forgid, fguaranteeway, famount) values (8, 5, 'none,ensure', 100)");
        // Use row 31 points at letter 8. Mixing 'none' with 'ensure' passes on save and is
        // rejected only on submit.
        assertEquals(List.of(), run("gm_letterofguarantee", "8", "save"));
        assertEquals(List.of("8: 无担保及其他担保方式不能同时存在。"), run("gm_letterofguarantee", "8", "submit"));

        // With _ignore_validate_gc set, the same bills give no errors even on submit.
        assertEquals(List.of(), run("cfm_loanbill", "2,3,4,5,6,7,9", "submit", "_ignore_validate_gc"));
    }

    @Test
    void billEntriesWithoutStoredUseOrContract() throws Exception {
        // 单据 10 只有自身分录（库中无担保使用记录）；单据 11 的分录未填担保合同
        sql("insert into t_cfm_loanbill (fid, forgid, fdrawamount, floancontractbillid) values (10, 5, 100, 100), (11, 5, 100, 100)",
                "insert into t_cfm_loanbill_entry_gcontract (fentryid, fid, fseq, fgcontractid, fgamount, fgratio, fgexchrate) values "
                        + "(1, 10, 1, 11, 50, 50, 1), (2, 11, 1, 0, 50, 50, 1)");
        // Bill 10's own entry, 50 at ratio 50 on contract 11, passes even though no guarantee-use
        // row exists.
        assertEquals(List.of(), run("cfm_loanbill", "10", "save"));
        // Bill 11's entry has contract 0; with op_from_edit_form set, this is reported as a
        // missing guarantee bill number.
        assertEquals(List.of("11: 第1行，担保单据编号不能为空。"), run("cfm_loanbill", "11", "save", "op_from_edit_form"));
    }
}
