// 平台替身（stand-in）：代替平台的数据集：同一个 H2 库上的惰性 SQL 查询
package kd.bos.algo;

import java.util.Iterator;

public interface DataSet extends Iterable<Row>, Iterator<Row>, AutoCloseable {
    GroupbyDataSet groupBy(String[] fields);

    DataSet updateFields(String[] fields, String[] expressions);

    DataSet updateField(String field, String expression);

    DataSet addField(String expression, String alias);

    DataSet select(String fields);

    DataSet filter(String expression);

    JoinDataSet join(DataSet right);

    JoinDataSet leftJoin(DataSet right);

    /** 按列的顺序合并另一数据集的行（union all） */
    DataSet union(DataSet other);

    int count(String field, boolean distinct);

    /** 同一查询的新数据集，供另一处再用 */
    DataSet copy();

    DataSet[] splitByFilter(String[] filters, boolean includeRest);

    boolean isEmpty();

    @Override
    void close();
}
