// 平台替身（stand-in）：DataSet 的实现。每个操作把查询包成子查询；列名一律用小写加引号
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.db.DB;

public class SqlDataSet implements DataSet {
    private static final Pattern DOTTED = Pattern.compile("'[^']*'|\"[^\"]*\"|\\b([A-Za-z_]\\w*(\\.[A-Za-z_]\\w*)+)");
    final String sql;
    final List<Object> params;
    private List<Row> rows;
    private int position;

    public SqlDataSet(String sql, List<Object> params) {
        this.sql = sql;
        this.params = params;
    }

    static String quote(String name) {
        return "\"" + name.trim().toLowerCase() + "\"";
    }

    /** 调用方写的表达式已是 SQL：带点的列名加引号，x=null / x!=null 改为 is null / is not null */
    static String expression(String expr) {
        Matcher m = DOTTED.matcher(expr);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            m.appendReplacement(sb, Matcher.quoteReplacement(m.group(1) == null ? m.group() : quote(m.group(1))));
        }
        m.appendTail(sb);
        return sb.toString().replaceAll("(!=|<>)\\s*null\\b", " is not null").replaceAll("=\\s*null\\b", " is null");
    }

    SqlDataSet derive(String select, String tail) {
        return new SqlDataSet("select " + select + " from (" + sql + ") x" + tail, params);
    }

    List<String> columns() {
        List<String> columns = new ArrayList<>();
        DB.query("select * from (" + sql + ") x where 1=0", params, columns);
        return columns;
    }

    private List<Row> rows() {
        if (rows == null) {
            rows = new ArrayList<>();
            List<String> labels = new ArrayList<>();
            for (Object[] values : DB.query(sql, params, labels)) {
                Map<String, Object> row = new HashMap<>();
                for (int i = 0; i < values.length; i++) {
                    row.put(labels.get(i), values[i]);
                }
                rows.add(new MapRow(row));
            }
        }
        return rows;
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    @Override
    public boolean hasNext() {
        return position < rows().size();
    }

    @Override
    public Row next() {
        return rows().get(position++);
    }

    @Override
    public GroupbyDataSet groupBy(String[] fields) {
        return new GroupbyDataSet(this, fields);
    }

    @Override
    public DataSet updateFields(String[] fields, String[] expressions) {
        Map<String, String> updates = new HashMap<>();
        for (int i = 0; i < fields.length; i++) {
            updates.put(fields[i].toLowerCase(), expressions[i]);
        }
        StringJoiner select = new StringJoiner(", ");
        for (String column : columns()) {
            String expr = updates.remove(column);
            select.add(expr == null ? quote(column) : "(" + expression(expr) + ") as " + quote(column));
        }
        updates.forEach((field, expr) -> select.add("(" + expression(expr) + ") as " + quote(field)));
        return derive(select.toString(), "");
    }

    @Override
    public DataSet updateField(String field, String expression) {
        return updateFields(new String[]{field}, new String[]{expression});
    }

    @Override
    public DataSet addField(String expression, String alias) {
        return derive("x.*, (" + expression(expression) + ") as " + quote(alias), "");
    }

    /** 形如 "expr alias, expr2 alias2" */
    @Override
    public DataSet select(String fields) {
        StringJoiner select = new StringJoiner(", ");
        for (String item : fields.split(",")) {
            String[] parts = item.trim().split("\\s+(as\\s+)?(?=\\S+$)");
            select.add(parts.length == 1 ? quote(parts[0]) : "(" + expression(parts[0]) + ") as " + quote(parts[1]));
        }
        return derive(select.toString(), "");
    }

    @Override
    public DataSet filter(String expression) {
        return derive("*", " where " + expression(expression));
    }

    @Override
    public JoinDataSet join(DataSet right) {
        return new JoinDataSet(this, (SqlDataSet) right, "inner");
    }

    @Override
    public JoinDataSet leftJoin(DataSet right) {
        return new JoinDataSet(this, (SqlDataSet) right, "left");
    }

    /** 统计该列非空值的行数，distinct 时只数不同的值 */
    @Override
    public int count(String field, boolean distinct) {
        Row row = derive("count(" + (distinct ? "distinct " : "") + quote(field) + ") as cnt", "").next();
        return row.getLong("cnt").intValue();
    }

    @Override
    public DataSet copy() {
        return new SqlDataSet(sql, params);
    }

    @Override
    public DataSet union(DataSet other) {
        SqlDataSet o = (SqlDataSet) other;
        List<Object> all = new ArrayList<>(params);
        all.addAll(o.params);
        return new SqlDataSet("select * from (" + sql + ") x union all select * from (" + o.sql + ") y", all);
    }

    @Override
    public DataSet[] splitByFilter(String[] filters, boolean includeRest) {
        DataSet[] result = new DataSet[filters.length + (includeRest ? 1 : 0)];
        StringJoiner any = new StringJoiner(" or ");
        for (int i = 0; i < filters.length; i++) {
            result[i] = filter(filters[i]);
            any.add("(" + expression(filters[i]) + ")");
        }
        if (includeRest) {
            result[filters.length] = derive("*", " where not (" + any + ")");
        }
        return result;
    }

    @Override
    public boolean isEmpty() {
        return derive("1", " limit 1").rows().isEmpty();
    }

    @Override
    public void close() {
        rows = null;
        position = 0;
    }

    private static class MapRow implements Row {
        private final Map<String, Object> values;

        MapRow(Map<String, Object> values) {
            this.values = values;
        }

        @Override
        public Object get(String field) {
            return values.get(field.toLowerCase());
        }

        @Override
        public Long getLong(String field) {
            Object value = get(field);
            return value == null ? null : ((Number) value).longValue();
        }

        @Override
        public Date getDate(String field) {
            return (Date) get(field);
        }

        @Override
        public BigDecimal getBigDecimal(String field) {
            Object value = get(field);
            return value == null ? BigDecimal.ZERO : new BigDecimal(value.toString());
        }

        @Override
        public String toString() {
            return values.toString();
        }
    }
}
