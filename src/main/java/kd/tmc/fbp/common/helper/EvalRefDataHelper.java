package kd.tmc.fbp.common.helper;

import java.util.Date;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;

public class EvalRefDataHelper {
    public static QFilter getDateFilter(String field, Date fromDate, Date toDate) {
        throw new UnsupportedOperationException("待实现");
    }

    public static String[] calcFieldExpress(String[] amountFields) {
        throw new UnsupportedOperationException("待实现");
    }

    public static String getTotalAmount(DataSet ds) {
        throw new UnsupportedOperationException("待实现");
    }
}
