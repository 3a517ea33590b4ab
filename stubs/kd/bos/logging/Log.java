// 平台替身（stand-in）：平台日志接口 kd.bos.logging.Log
package kd.bos.logging;

public interface Log {

    void info(String msg);

    void error(String msg);

    void error(Throwable e);
}
