// 平台替身（stand-in）：代替平台的数据库服务，全局id取自库中序列
package kd.bos.servicehelper;

import kd.bos.db.DB;

public class DBServiceHelper {
    public static long genGlobalLongId() {
        return DB.nextId();
    }
}
