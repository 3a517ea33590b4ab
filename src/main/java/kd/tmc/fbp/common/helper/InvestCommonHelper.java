/*
 * Builds one data set of deposits and wealth subscriptions with a daily-average principal column
 * for each query range. For every range, it queries both entities, renaming each one's own
 * start-date field to startdate, adds avgprinciple, and unions the two results. All ranges are
 * then unioned together, so a record appears once per range.
 */
package kd.tmc.fbp.common.helper;

import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Date;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.model.tda.invest.InvestRequest;
import kd.tmc.fbp.common.util.DateUtils;

/**
 * 投资（存款、理财）公共查询
 */
public class InvestCommonHelper {

    /**
     * 存款（cim_deposit）与理财申购（cim_finsubscribe）视图，按各查询区间计算日均本金：
     * 本金 × 区间内持有天数（起息/起算日起，到兑付日前一天或区间末）÷ 区间天数；
     * 列：currency、amount（本金）、startdate、cleardate、avgprinciple
     * 多个区间的行依次合并；查询日期、币别、组织视图不参与（原币输出，由调用方分组折算）
     */
    public static DataSet getAllViewData(InvestRequest request) {
        // With no date ranges the loop never runs, and null is returned.
        DataSet result = null;
        for (Object[] range : request.getDateRanges()) {
            DataSet ds = avgPrinciple(query(request, "cim_deposit", "intdate", request.getDepositFilter()), range)
                    .union(avgPrinciple(query(request, "cim_finsubscribe", "valuedate", request.getFinSubscribeFilter()), range));
            result = result == null ? ds : result.union(ds);
        }
        return result;
    }

    private static DataSet query(InvestRequest request, String entity, String startField, QFilter filter) {
        return QueryServiceHelper.queryDataSet(request.getAlgoKey(), entity,
                "currency, amount, " + startField + " startdate, cleardate", filter.toArray(), null);
    }

    private static DataSet avgPrinciple(DataSet ds, Object[] range) {
        Date from = (Date) range[0];
        // The range end is inclusive, so the exclusive stop is the next day. For example, Jan 1 to
        // Jan 31 gives days = 31.
        Date end = DateUtils.getNextDay((Date) range[1], 1);
        long days = ChronoUnit.DAYS.between(from.toInstant().atZone(ZoneId.systemDefault()).toLocalDate(),
                end.toInstant().atZone(ZoneId.systemDefault()).toLocalDate());
        // The dates are rendered as DATE literals so the expression can compare them with the cast
        // start and clear dates.
        String start = "DATE '" + DateUtils.formatString(from, "yyyy-MM-dd") + "'";
        String stop = "DATE '" + DateUtils.formatString(end, "yyyy-MM-dd") + "'";
        // Held days run from the later of startdate and the range start to the earlier of
        // cleardate and stop. A null cleardate counts as stop, and the result is floored at zero.
        // For example, amount 3100, started Jan 11, cleared Jan 21, range Jan 1 to 31: 3100 × 10 /
        // 31 = 1000.
        return ds.addField("amount * greatest(datediff('DAY', greatest(cast(startdate as date), " + start + "), least(coalesce(cast(cleardate as date), "
                + stop + "), " + stop + ")), 0) / " + days, "avgprinciple");
    }
}
