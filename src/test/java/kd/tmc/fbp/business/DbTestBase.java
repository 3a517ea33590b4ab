/*
 * Test base class that gives each test a fresh database through DB.reset before every test. It
 * also has helpers that run statements in order, collect query rows into a list, and read a single
 * scalar.
 */
package kd.tmc.fbp.business;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;

import kd.bos.algo.Row;
import kd.bos.db.DB;

/**
 * 测试基类：每个用例前清空替身数据库，提供插入与查询的简便方法
 */
public abstract class DbTestBase {

    @BeforeEach
    void resetDatabase() {
        DB.reset();
    }

    protected static void sql(String... statements) {
        for (String statement : statements) {
            // Statements run one by one in the given order, so later inserts can rely on rows from
            // earlier ones.
            DB.execute(null, statement);
        }
    }

    protected static List<Row> rows(String sql) {
        List<Row> rows = new ArrayList<>();
        // Rows are copied into a list so tests can index and reread them after the data set has
        // been iterated.
        DB.queryDataSet("test", null, sql).forEach(rows::add);
        return rows;
    }

    /** 第一行第一列的值，没有行时为 null */
    protected static Object value(String sql) throws SQLException {
        // Reads through a JDBC connection so values keep their JDBC types. For example, count(*)
        // comes back as a Long, which the tests compare with 2L.
        try (Statement st = DB.getConnection().createStatement(); ResultSet rs = st.executeQuery(sql)) {
            return rs.next() ? rs.getObject(1) : null;
        }
    }
}
