// 平台替身（stand-in）：代替平台的关联数据集
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;

public class JoinDataSet {
    private final SqlDataSet left;
    private final SqlDataSet right;
    private final String joinType;
    private final StringJoiner on = new StringJoiner(" and ");
    private final StringJoiner select = new StringJoiner(", ");

    JoinDataSet(SqlDataSet left, SqlDataSet right, String joinType) {
        this.left = left;
        this.right = right;
        this.joinType = joinType;
    }

    public JoinDataSet on(String leftField, String rightField) {
        on.add("a." + SqlDataSet.quote(leftField) + " = b." + SqlDataSet.quote(rightField));
        return this;
    }

    public JoinDataSet select(String[] leftFields, String[] rightFields) {
        for (String f : leftFields) {
            select.add("a." + SqlDataSet.quote(f));
        }
        for (String f : rightFields) {
            select.add("b." + SqlDataSet.quote(f));
        }
        return this;
    }

    /** 字段先在左数据集找，找不到取右数据集 */
    public JoinDataSet select(String[] fields) {
        List<String> leftColumns = left.columns();
        for (String f : fields) {
            select.add((leftColumns.contains(f.toLowerCase()) ? "a." : "b.") + SqlDataSet.quote(f));
        }
        return this;
    }

    public DataSet finish() {
        List<Object> params = new ArrayList<>(left.params);
        params.addAll(right.params);
        return new SqlDataSet("select " + select + " from (" + left.sql + ") a " + joinType + " join ("
                + right.sql + ") b on " + on, params);
    }
}
