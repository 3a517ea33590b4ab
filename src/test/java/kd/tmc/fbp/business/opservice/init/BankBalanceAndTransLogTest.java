/*
 * Tests two data upgrade jobs. One fills gaps in bank balance history with one copied row per
 * missing day for each account and currency. The other writes one transaction-detail log row per
 * company and business date, numbered company-yyyyMM.
 */
package kd.tmc.fbp.business.opservice.init;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.tmc.fbp.business.DbTestBase;

class BankBalanceAndTransLogTest extends DbTestBase {

    /**
     * SQL expression for the date N days before today, so seeded dates stay relative to the run
     * date.
     */
    private static String daysAgo(int days) {
        return "dateadd('DAY', -" + days + ", current_date)";
    }

    @Test
    void bankBalanceFilledDayByDay() throws Exception {
        // 账户1单币种；账户2两币种；账户3有银企接口；账户4单币种、100天前销户
        sql("insert into t_bd_accountbanks (fid, fopendate, fclosedate, fissetbankinterface) values (1, " + daysAgo(999)
                        + ", null, '0'), (2, " + daysAgo(999) + ", null, '0'), (3, " + daysAgo(999) + ", null, '1'), (4, "
                        + daysAgo(999) + ", " + daysAgo(100) + ", '0')",
                "insert into t_bd_accountbanks_currency (fpkid, fid, fbasedataid) values "
                        + "(1, 1, 11), (2, 2, 11), (3, 2, 12), (4, 3, 11), (5, 4, 11)",
                "insert into t_bei_bankbalance (fid, faccountbankid, fcurrencyid, fbizdate, famount, fvalibalance) values (1, 1, 11, "
                        + daysAgo(400) + ", 10, 9), (2, 2, 11, " + daysAgo(366) + ", 20, 19), (3, 2, 12, " + daysAgo(300)
                        + ", 30, 29), (4, 3, 11, " + daysAgo(400) + ", 40, 39), (5, 4, 11, " + daysAgo(200) + ", 50, 49)");

        // 1128 = 365 + 365 + 299 + 99. Account 1 (last row 400 days ago) and account 2 currency 11
        // (366 days ago) are both filled for the last 365 days up to yesterday. Account 2 currency
        // 12 is filled from day 299. Account 4 is filled from day 199 to day 101, the day before
        // its close. Account 3, which has a bank interface, gets nothing.
        assertEquals(1128, new BankBalanceUpdateService().syncData().getSuccessCount());

        // 每个账户、币种：新增行数、最早与最晚距今天数（负数）
        assertEquals("1/11:365:-365:-1,2/11:365:-365:-1,2/12:299:-299:-1,4/11:99:-199:-101", value("select listagg(k, ',') "
                + "within group (order by k) from (select faccountbankid || '/' || fcurrencyid || ':' || count(*) || ':' "
                + "|| min(datediff('DAY', current_date, fbizdate)) || ':' || max(datediff('DAY', current_date, fbizdate)) k "
                + "from t_bei_bankbalance where fdatasource = 'update' group by faccountbankid, fcurrencyid)"));
        // 每条新行抄自来源行（fsourcebillid）：首日抄之前最近一条，其后各天抄前一天
        assertEquals(1128L, value("select count(*) from t_bei_bankbalance n join t_bei_bankbalance s on s.fid = n.fsourcebillid "
                + "where n.fdatasource = 'update' and s.faccountbankid = n.faccountbankid and s.fcurrencyid = n.fcurrencyid "
                + "and s.famount = n.famount and s.fvalibalance = n.fvalibalance "
                + "and (s.fdatasource <> 'update' or datediff('DAY', s.fbizdate, n.fbizdate) = 1)"));

        // A second run finds no gaps and adds nothing. 1133 = 5 seeded rows + 1128 filled rows.
        assertEquals(0, new BankBalanceUpdateService().syncData().getSuccessCount());
        assertEquals(1133L, value("select count(*) from t_bei_bankbalance"));
    }

    @Test
    void transDetailLogPerCompanyAndDate() throws Exception {
        // Company 7 has two details on 2024-01-05 and one on 2024-03-10, and company 8 has one.
        // The company 0 row gets no log.
        sql("insert into t_bei_transdetail (fid, fcompanyid, fbizdate) values (1, 7, date '2024-01-05'), "
                + "(2, 7, date '2024-01-05'), (3, 7, date '2024-03-10'), (4, 8, date '2024-01-05'), (5, 0, date '2024-02-01')");
        String logs = "select listagg(forgid || ' ' || formatdatetime(fbizdate, 'yyyy-MM-dd') || ' ' || fbillno || ' ' "
                + "|| fbillstatus || fisfinish, ',') within group (order by forgid, fbizdate) from t_tda_transdetaillog";
        // Each log has status A and fisfinish 0.
        String expected = "7 2024-01-05 7-202401 A0,7 2024-03-10 7-202403 A0,8 2024-01-05 8-202401 A0";

        // The same expected text is checked under three setups.
        assertEquals("execute success", new TransDetailLogGenUpdateService().syncData().getResult());
        assertEquals(expected, value(logs));

        // 超过阈值时按月处理，结果相同
        sql("delete from t_tda_transdetaillog",
                "insert into t_tmc_appparam (fid, fparamkey, fparamvalue) values (1, 'transdetailthreshold', '1')");
        new TransDetailLogGenUpdateService().syncData();
        assertEquals(expected, value(logs));

        // 全部明细在同一天：最晚日期也要生成日志
        sql("delete from t_tda_transdetaillog", "delete from t_bei_transdetail",
                "insert into t_bei_transdetail (fid, fcompanyid, fbizdate) values (1, 7, date '2024-06-10'), (2, 8, date '2024-06-10')");
        new TransDetailLogGenUpdateService().syncData();
        assertEquals("7 2024-06-10 7-202406 A0,8 2024-06-10 8-202406 A0", value(logs));
    }
}
