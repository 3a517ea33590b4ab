// 平台替身（stand-in）：平台多语言资源 kd.bos.dataentity.resource.ResManager，返回原文，有参数时格式化
package kd.bos.dataentity.resource;

public class ResManager {

    /**
     * Unlike the platform, resKey and project are ignored.
     */
    public static String loadKDString(String text, String resKey, String project, Object... args) {
        return args == null || args.length == 0 ? text : String.format(text, args);
    }

    public static String loadResFormat(String text, String resKey, String project, Object... args) {
        return loadKDString(text, resKey, project, args);
    }
}
