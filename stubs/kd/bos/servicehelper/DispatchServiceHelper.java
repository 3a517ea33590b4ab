// 平台替身（stand-in）：代替平台的跨应用服务调用。别的应用的服务由宿主（示例、测试）注册；未注册时调用失败
package kd.bos.servicehelper;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import kd.bos.exception.KDException;

public class DispatchServiceHelper {
    private static final Map<String, Function<Object[], Object>> SERVICES = new HashMap<>();

    /** 宿主注册别的应用提供的服务 */
    public static void register(String appId, String serviceName, String methodName, Function<Object[], Object> service) {
        SERVICES.put(appId + "/" + serviceName + "." + methodName, service);
    }

    public static void unregisterAll() {
        SERVICES.clear();
    }

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName,
                                          Object... paras) {
        // cloudId is left out of this lookup key, unlike the platform call, which routes by it.
        Function<Object[], Object> service = SERVICES.get(appId + "/" + serviceName + "." + methodName);
        if (service == null) {
            throw new KDException("服务未注册：" + cloudId + "/" + appId + "/" + serviceName + "." + methodName);
        }
        return service.apply(paras);
    }
}
