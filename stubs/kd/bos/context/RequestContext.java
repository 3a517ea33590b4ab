// 平台替身（stand-in）：平台请求上下文 kd.bos.context.RequestContext，当前用户取系统属性 tmc.user.id（默认 1）
package kd.bos.context;

public class RequestContext {

    private static final RequestContext INSTANCE = new RequestContext();

    /**
     * The platform gives each request thread its own context; this stub returns one shared
     * instance, so every thread sees the same context.
     */
    public static RequestContext get() {
        return INSTANCE;
    }

    public long getCurrUserId() {
        return Long.getLong("tmc.user.id", 1L);
    }
}
