// 平台替身（stand-in）：代替平台的数据集行，列名不区分大小写
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

public interface Row {
    Object get(String field);

    Long getLong(String field);

    Date getDate(String field);

    /** 空值返回 0 */
    BigDecimal getBigDecimal(String field);
}
