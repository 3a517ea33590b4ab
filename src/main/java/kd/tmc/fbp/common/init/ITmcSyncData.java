package kd.tmc.fbp.common.init;

/**
 * 数据升级（初始化）任务接口
 */
public interface ITmcSyncData {

    /**
     * 执行数据升级
     *
     * @return 升级结果
     */
    SyncDataResult syncData();
}
