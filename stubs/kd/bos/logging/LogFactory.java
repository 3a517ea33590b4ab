// 平台替身（stand-in）：平台日志工厂 kd.bos.logging.LogFactory，日志写到标准错误
package kd.bos.logging;

public class LogFactory {

    public static Log getLog(Class<?> clazz) {
        String name = clazz.getSimpleName();
        return new Log() {
            @Override
            public void info(String msg) {
                System.err.println("[INFO] " + name + ": " + msg);
            }

            @Override
            public void error(String msg) {
                System.err.println("[ERROR] " + name + ": " + msg);
            }

            @Override
            public void error(Throwable e) {
                System.err.println("[ERROR] " + name + ": " + e);
                e.printStackTrace();
            }
        };
    }
}
