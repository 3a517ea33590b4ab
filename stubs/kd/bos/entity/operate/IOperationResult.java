// 平台替身（stand-in）：代替平台的操作结果接口
package kd.bos.entity.operate;

public interface IOperationResult {
    boolean isSuccess();

    String getMessage();
}
