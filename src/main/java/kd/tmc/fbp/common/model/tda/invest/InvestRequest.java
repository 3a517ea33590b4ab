/*
 * An immutable bundle of inputs for an investment view query: algorithm key, query date, currency,
 * org view, date ranges, and separate filters for financial subscriptions and deposits. Only
 * algoKey, the ranges and the two filters have getters; the date, currency and org view are stored
 * but not read back by this class.
 */
package kd.tmc.fbp.common.model.tda.invest;

import java.util.Date;
import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * 投资（存款、理财）视图查询请求
 */
public class InvestRequest {

    private final String algoKey;

    private final Date queryDate;

    private final Long currencyId;

    private final Long orgViewId;

    /** 查询区间：{开始日期, 结束日期, 标记} */
    private final List<Object[]> dateRanges;

    private final QFilter finSubscribeFilter;

    private final QFilter depositFilter;

    /**
     * Stores the list reference as given, so later changes the caller makes to dateRanges are
     * visible through getDateRanges.
     */
    public InvestRequest(String algoKey, Date queryDate, Long currencyId, Long orgViewId, List<Object[]> dateRanges,
            QFilter finSubscribeFilter, QFilter depositFilter) {
        this.algoKey = algoKey;
        this.queryDate = queryDate;
        this.currencyId = currencyId;
        this.orgViewId = orgViewId;
        this.dateRanges = dateRanges;
        this.finSubscribeFilter = finSubscribeFilter;
        this.depositFilter = depositFilter;
    }

    public String getAlgoKey() {
        return algoKey;
    }

    public List<Object[]> getDateRanges() {
        return dateRanges;
    }

    public QFilter getFinSubscribeFilter() {
        return finSubscribeFilter;
    }

    public QFilter getDepositFilter() {
        return depositFilter;
    }
}
