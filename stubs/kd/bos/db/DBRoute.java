// 平台替身（stand-in）：代替平台的数据库路由；替身只有一个 H2 库，路由只是个名字
package kd.bos.db;

public class DBRoute {
    private final String routeKey;

    private DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    public static DBRoute of(String routeKey) {
        return new DBRoute(routeKey);
    }
}
