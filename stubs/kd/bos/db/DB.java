// 平台替身（stand-in）：代替平台的数据库访问。数据在内嵌 H2 库中（系统属性 tmc.db.url），首次连接时按实体定义建表
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.StringJoiner;

import kd.bos.algo.DataSet;
import kd.bos.algo.SqlDataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

public class DB {
    private static Connection connection;

    public static synchronized Connection getConnection() {
        if (connection == null) {
            String url = System.getProperty("tmc.db.url", "jdbc:h2:mem:tmc;DB_CLOSE_DELAY=-1");
            if (!url.toUpperCase().contains("DATABASE_TO_LOWER")) {
                url += ";DATABASE_TO_LOWER=TRUE";
            }
            try {
                connection = DriverManager.getConnection(url, "sa", "");
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
            createTables();
        }
        return connection;
    }

    /** 清空整个库并重新建表（测试用） */
    public static synchronized void reset() {
        execute(null, "drop all objects");
        createTables();
    }

    private static void createTables() {
        execute(null, "create sequence if not exists t_tmc_seq start with 1000000");
        for (MainEntityType type : EntityMetadataCache.all().values()) {
            createTable(type, null);
        }
    }

    private static void createTable(DynamicObjectType type, String parentColumn) {
        StringJoiner cols = new StringJoiner(", ");
        if (parentColumn != null) {
            cols.add(parentColumn + " BIGINT NOT NULL DEFAULT 0");
        }
        for (IDataEntityProperty p : type.getProperties()) {
            DynamicProperty prop = (DynamicProperty) p;
            DynamicObjectType item = EntityMetadataCache.itemType(prop);
            if (item != null) {
                createTable(item, "fid");
            } else if (prop.getColumn().equals(type.getPkColumn())) {
                cols.add(prop.getColumn() + " BIGINT PRIMARY KEY");
            } else {
                cols.add(prop.getColumn() + " " + columnType(prop.getKind()));
            }
        }
        execute(null, "create table if not exists " + type.getTable() + " (" + cols + ")");
    }

    private static String columnType(String kind) {
        switch (kind) {
            case "ref":
            case "long":
                return "BIGINT NOT NULL DEFAULT 0";
            case "int":
                return "INT NOT NULL DEFAULT 0";
            case "bool":
                return "CHAR(1) NOT NULL DEFAULT '0'";
            case "decimal":
            case "amount":
                return "DECIMAL(23,10) NOT NULL DEFAULT 0";
            case "date":
                return "TIMESTAMP";
            default:
                return "VARCHAR(2000) DEFAULT ' '";
        }
    }

    /** 参数转成数据库值：布尔、字符为 '1'/'0' 文本，日期为时间戳，对象取主键 */
    public static Object toDbValue(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value ? "1" : "0";
        }
        if (value instanceof Character) {
            return value.toString();
        }
        if (value instanceof Date && !(value instanceof Timestamp)) {
            return new Timestamp(((Date) value).getTime());
        }
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }

    public static PreparedStatement prepare(String sql, List<Object> params) throws SQLException {
        PreparedStatement ps = getConnection().prepareStatement(sql);
        for (int i = 0; i < params.size(); i++) {
            ps.setObject(i + 1, toDbValue(params.get(i)));
        }
        return ps;
    }

    /**
     * The route argument is ignored in this stub: every statement runs on the single shared H2
     * connection, while the platform chooses the target database from the route.
     */
    public static boolean execute(DBRoute route, String sql) {
        try (Statement st = getConnection().createStatement()) {
            return st.execute(sql);
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " SQL: " + sql, e);
        }
    }

    public static int update(String sql, List<Object> params) {
        try (PreparedStatement ps = prepare(sql, params)) {
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " SQL: " + sql, e);
        }
    }

    /** 逐行执行，返回每行的更新数 */
    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
        int[] result = new int[params.size()];
        for (int i = 0; i < params.size(); i++) {
            result[i] = update(sql, Arrays.asList(params.get(i)));
        }
        return result;
    }

    /**
     * algoKey and route are ignored in this stub, unlike the platform, which chooses the database
     * from the route.
     */
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return new SqlDataSet(sql, new ArrayList<>());
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return new SqlDataSet(sql, new ArrayList<>(Arrays.asList(params)));
    }

    /** 取下一个全局id */
    public static long nextId() {
        return ((Number) query("select next value for t_tmc_seq", new ArrayList<>(), null).get(0)[0]).longValue();
    }

    /**
     * 执行查询，返回各行的值（日期为 java.util.Date）
     * @param labels 不为 null 时填入小写的列名
     */
    public static List<Object[]> query(String sql, List<Object> params, List<String> labels) {
        List<Object[]> rows = new ArrayList<>();
        try (PreparedStatement ps = prepare(sql, params); ResultSet rs = ps.executeQuery()) {
            ResultSetMetaData md = rs.getMetaData();
            for (int i = 1; labels != null && i <= md.getColumnCount(); i++) {
                labels.add(md.getColumnLabel(i).toLowerCase());
            }
            while (rs.next()) {
                Object[] values = new Object[md.getColumnCount()];
                for (int i = 0; i < values.length; i++) {
                    Object value = rs.getObject(i + 1);
                    values[i] = value instanceof Date ? new Date(((Date) value).getTime()) : value;
                }
                rows.add(values);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " SQL: " + sql, e);
        }
        return rows;
    }

    /** n 个绑定参数的占位符：(?,?,...) */
    public static String placeholders(int n) {
        StringJoiner marks = new StringJoiner(",", "(", ")");
        for (int i = 0; i < n; i++) {
            marks.add("?");
        }
        return marks.toString();
    }
}
