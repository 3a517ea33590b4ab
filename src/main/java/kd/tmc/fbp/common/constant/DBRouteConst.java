package kd.tmc.fbp.common.constant;

import kd.bos.db.DBRoute;

/**
 * 资金云数据库路由常量
 */
public class DBRouteConst {

    /** 资金云业务库 */
    public static final DBRoute TMC = DBRoute.of("tmc");
}
