package kd.tmc.fbp.business.opservice;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.IOperationResult;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;

/**
 * 对应OpService其余方法
 * 实际应用中，尽量只用到AbstractTmcBizOppService中的方法
 */
public interface ITmcBizOppService {
	/**
	 * 获取selector字段
	 */
	List<String> getSelector();

	/**
	 * 设置entityName
	 *
	 * @param entityName
	 */
	void setEntityName(String entityName);

	/**
	 * 获取Operation对应变量
	 */
	Map<String, String> getOperationVariable();

	/**
	 * 设置Operation对应变量
	 *
	 * @param operationVariable
	 */
	void setOperationVariable(Map<String, String> operationVariable);

	/**
	 * 设置操作结果~~
	 *
	 * @param operationResult
	 */
	void setOperationResult(OperationResult operationResult);

	/**
	 * 获取操作结果~~
	 */
	OperationResult getOperationResult();

	/**
	 * (1) 处理之前
	 */
	void beforeProcess(List<ExtendedDataEntity> dataEntities) throws KDException;

	/**
	 * (2) 处理的具体细节
	 */
	void process(DynamicObject[] dataEntities) throws KDException;

	/**
	 * (3) 处理之后
	 */
	void beforeCommit(DynamicObject[] dataEntities) throws KDException;

	/**
	 * (4) 处理完成后
	 */
	void afterProcess(DynamicObject[] dataEntities) throws KDException;

	/**
	 * (5) 处理回滚之后
	 */
	void afterProcessRollback(DynamicObject[] dataEntities) throws KDException;

	/**
	 * (6) 异常处理
	 */
	void handlerException(DynamicObject[] dataEntities) throws KDException;

	/**
	 * (7) 操作返回时
	 */
	void onReturnOperation(IOperationResult operationResult) throws KDException;
}
