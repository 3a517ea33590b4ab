package kd.tmc.fbp.common.helper;

import java.util.Date;
import java.util.Set;

import kd.bos.algo.DataSet;

public class AmountTransHelper {
    public static DataSet tranDataSetRate(DataSet ds, Long orgViewId, Long targetCurrencyId, String currencyField,
                                          Set<String> amountFields, Date rateDate) {
        throw new UnsupportedOperationException("待实现");
    }
}
