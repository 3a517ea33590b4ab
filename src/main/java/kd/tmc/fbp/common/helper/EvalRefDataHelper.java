/*
 * Shared pieces for bank evaluation queries: an inclusive day-range filter, rate multiplication
 * expressions for each field, and a two-decimal total of an amount column.
 */
package kd.tmc.fbp.common.helper;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.util.DateUtils;

/**
 * 银行评价取数公共方法：期间过滤、折算表达式、合计金额
 */
public class EvalRefDataHelper {

    /**
     * 日期字段落在期间内：开始日零点起，到结束日当天结束（含结束日全天）
     */
    public static QFilter getDateFilter(String field, Date fromDate, Date toDate) {
        // Both bounds are inclusive and widened to whole days, so a to-date at noon still admits
        // records up to 23:59:59.999 of that day.
        return new QFilter(field, ">=", DateUtils.getDataFormat(fromDate, true))
                .and(new QFilter(field, "<=", DateUtils.getDataFormat(toDate, false)));
    }

    /**
     * 各金额字段乘以 AmountTransHelper.tranDataSetRate 加上的汇率列
     */
    public static String[] calcFieldExpress(String[] amountFields) {
        String[] express = new String[amountFields.length];
        for (int i = 0; i < amountFields.length; i++) {
            // One expression per input, in the same order; for example, amount becomes amount *
            // followed by AmountTransHelper.RATE_FIELD.
            express[i] = amountFields[i] + " * " + AmountTransHelper.RATE_FIELD;
        }
        return express;
    }

    /**
     * 合计数据集的 amount 列，保留两位小数
     */
    public static String getTotalAmount(DataSet ds) {
        BigDecimal total = BigDecimal.ZERO;
        for (Row row : ds) {
            // An empty data set totals 0.00; a null amount makes add throw.
            total = total.add(row.getBigDecimal("amount"));
        }
        // String.format rounds a BigDecimal half-up, so 12.345 prints as 12.35.
        return String.format("%.2f", total);
    }
}
