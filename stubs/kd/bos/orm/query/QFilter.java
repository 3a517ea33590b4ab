// 平台替身（stand-in）：代替平台的过滤条件。and/or 修改自身并返回自身，按书写顺序从左到右组合
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.db.DB;

public class QFilter {
    private static final Pattern TOKEN = Pattern.compile("'[^']*'|\\b[A-Za-z_][\\w.]*");
    private static final List<String> KEYWORDS = Arrays.asList("and", "or", "not", "in", "is", "null", "like",
            "between", "exists", "case", "when", "then", "else", "end", "true", "false");
    private final String property;
    private final String cp;
    private final Object value;
    private String expression;
    private Object[] expressionParams;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp == null ? "=" : cp.trim().toLowerCase();
        this.value = value;
    }

    public static QFilter of(String expression, Object... params) {
        QFilter filter = new QFilter(null, null, null);
        filter.expression = expression;
        filter.expressionParams = params;
        return filter;
    }

    public static QFilter isNull(String property) {
        return new QFilter(property, "is null", null);
    }

    public static QFilter isNotNull(String property) {
        return new QFilter(property, "is not null", null);
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[]{"and", filter});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[]{"or", filter});
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /**
     * 转成 SQL 条件
     * @param resolver 字段路径转列名
     * @param params 收集绑定值
     */
    public String toSql(Function<String, String> resolver, List<Object> params) {
        String sql = expression != null ? expressionSql(resolver, params) : leafSql(resolver, params);
        for (Object[] nest : nests) {
            sql = "(" + sql + " " + nest[0] + " " + ((QFilter) nest[1]).toSql(resolver, params) + ")";
        }
        return sql;
    }

    private String leafSql(Function<String, String> resolver, List<Object> params) {
        String column = resolver.apply(property);
        if (cp.startsWith("is")) {
            return column + " " + cp;
        }
        if (cp.equals("in") || cp.equals("not in")) {
            Collection<?> values = value instanceof Collection ? (Collection<?>) value
                    : value instanceof Object[] ? Arrays.asList((Object[]) value) : Arrays.asList(value);
            if (values.isEmpty()) {
                return cp.equals("in") ? "1=0" : "1=1";
            }
            params.addAll(values);
            return column + " " + cp + " " + DB.placeholders(values.size());
        }
        if (value == null) {
            return column + (cp.equals("=") ? " is null" : " is not null");
        }
        params.add(value);
        return column + " " + cp + " ?";
    }

    /** QFilter.of 的表达式：能解析的字段名换成列名，其余原样交给 SQL */
    private String expressionSql(Function<String, String> resolver, List<Object> params) {
        Matcher m = TOKEN.matcher(expression);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            String token = m.group();
            String replaced = token;
            if (!token.startsWith("'") && !KEYWORDS.contains(token.toLowerCase())) {
                try {
                    replaced = resolver.apply(token);
                } catch (IllegalArgumentException e) {
                    replaced = token;
                }
            }
            m.appendReplacement(sb, Matcher.quoteReplacement(replaced));
        }
        m.appendTail(sb);
        params.addAll(Arrays.asList(expressionParams));
        return "(" + sb + ")";
    }

    @Override
    public String toString() {
        return expression != null ? expression : property + " " + cp + " " + value;
    }
}
