/*
 * Adds a conversion-rate column to a data set by building one case expression that is evaluated
 * per row. Rows already in the target currency get 1. Each other currency found in the data gets
 * its latest bd_exrate rate effective on or before the rate date. The method queries once per
 * distinct currency and throws a business exception as soon as any currency has no such rate.
 */
package kd.tmc.fbp.common.helper;

import java.util.Date;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.errorcode.TmcErrorCode;
import kd.tmc.fbp.common.exception.TmcBizException;
import kd.tmc.fbp.common.util.DateUtils;

/**
 * 金额折算：按汇率表（bd_exrate）把数据集中各币别折算到目标币别
 */
public class AmountTransHelper {

    /** 折算汇率列名 */
    static final String RATE_FIELD = "rate";

    /**
     * 给数据集加上折算汇率列（rate）：原币即目标币时为 1，否则取汇率日期（含）前最近生效的汇率；
     * 金额由调用方按 EvalRefDataHelper.calcFieldExpress 折算，组织视图沿用平台的一张汇率表
     * @throws TmcBizException 某币别找不到汇率时
     */
    public static DataSet tranDataSetRate(DataSet ds, Long orgViewId, Long targetCurrencyId, String currencyField,
                                          Set<String> amountFields, Date rateDate) {
        StringBuilder expr = new StringBuilder("case when ").append(currencyField).append(" = ").append(targetCurrencyId).append(" then 1");
        // Grouping runs on a copy, so ds itself stays unread for the addField call at the end.
        for (Row row : ds.copy().groupBy(new String[]{currencyField}).finish()) {
            Long currencyId = row.getLong(currencyField);
            // The target currency is already covered by the first when branch. Null currencies get
            // no branch, and since the case has no else, such rows end with a null rate.
            if (currencyId == null || currencyId.equals(targetCurrencyId)) {
                continue;
            }
            // The query sorts by effectdate descending and keeps one row, giving the newest rate
            // not after rateDate. For example, with rates effective Jan 1 and Mar 1 and rateDate
            // Feb 15, the Jan 1 rate is used.
            DynamicObjectCollection rates = QueryServiceHelper.query("bd_exrate", "excval", new QFilter[]{
                    new QFilter("currency", "=", currencyId), new QFilter("tocurrency", "=", targetCurrencyId),
                    new QFilter("effectdate", "<=", rateDate)}, "effectdate desc", 1);
            if (rates.isEmpty()) {
                throw new TmcBizException(TmcErrorCode.COMMON, String.format(ResManager.loadKDString(
                        "币别 %1$s 折算到币别 %2$s 时，找不到 %3$s 前生效的汇率。", "AmountTransHelper_0", "tmc-fbp-common"),
                        currencyId, targetCurrencyId, DateUtils.formatString(rateDate, "yyyy-MM-dd")));
            }
            // toPlainString keeps exponent notation out of the expression text. Each currency adds
            // one branch, giving for example "case when currency = 1 then 1 when currency = 2 then
            // 6.5 end".
            expr.append(" when ").append(currencyField).append(" = ").append(currencyId)
                    .append(" then ").append(rates.get(0).getBigDecimal("excval").toPlainString());
        }
        return ds.addField(expr.append(" end").toString(), RATE_FIELD);
    }
}
