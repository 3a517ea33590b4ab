// 平台替身（stand-in）：代替平台的分组数据集
package kd.bos.algo;

import java.util.StringJoiner;

public class GroupbyDataSet {
    private final SqlDataSet source;
    private final StringJoiner groups = new StringJoiner(", ");
    private final StringJoiner select = new StringJoiner(", ");

    GroupbyDataSet(SqlDataSet source, String[] fields) {
        this.source = source;
        for (String field : fields) {
            groups.add(SqlDataSet.quote(field));
            select.add(SqlDataSet.quote(field));
        }
    }

    public GroupbyDataSet sum(String field) {
        select.add("sum(" + SqlDataSet.quote(field) + ") as " + SqlDataSet.quote(field));
        return this;
    }

    public GroupbyDataSet count(String alias) {
        select.add("count(*) as " + SqlDataSet.quote(alias));
        return this;
    }

    public DataSet finish() {
        return source.derive(select.toString(), " group by " + groups);
    }
}
