/*
 * Base implementation of ITmcBizOppService. It holds the entity name, operation variables and
 * operation result that callers pass in through setters. It supplies a default field selector and
 * empty bodies for every lifecycle hook except process, which subclasses must implement.
 * Subclasses override only the hooks they need.
 */
package kd.tmc.fbp.business.opservice;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.IOperationResult;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;

/**
 * 抽象类约束
 */
public abstract class AbstractTmcBizOppService implements ITmcBizOppService{
	/** 操作结果 */
	protected OperationResult operationResult;
	/** 操作变量 */
	protected Map<String, String> operationVariable;
	/** 实体Name **/
	private String entityName;

	public String getEntityName() {
		return entityName;
	}

	public void setEntityName(String entityName) {
		this.entityName = entityName;
	}

	/**
	 * 批量加载dataEntity时的查询字段，可重写
	 * @return 返回查询字段的集合
	 */
	public List<String> getSelector() {
		// A new list is built on each call, so subclasses can call super and append their own
		// fields without changing what other callers get.
		List<String> selector = new ArrayList<>();
		selector.add("billno");
		selector.add("billstatus");
		selector.add("company");
		selector.add("org");
		selector.add("id");
		return selector;
	}

	/**
	 * Returns whatever setOperationVariable last stored; this is null until a caller sets it.
	 */
	public Map<String, String> getOperationVariable() {
		return operationVariable;
	}

	public void setOperationVariable(Map<String, String> operationVariable) {
		this.operationVariable = operationVariable;
	}

	@Override
	public void setOperationResult(OperationResult operationResult) {
		this.operationResult = operationResult;
	}

	/**
	 * This is null until setOperationResult has been called; subclasses may also read the
	 * protected field directly.
	 */
	@Override
	public OperationResult getOperationResult() {
		return this.operationResult;
	}

	//1 处理之前
	public void beforeProcess(List<ExtendedDataEntity> dataEntities) throws KDException {

	}

	//3 处理之后
	public void beforeCommit(DynamicObject[] dataEntities) throws KDException {

	}

	//4 处理完成后
	public void afterProcess(DynamicObject[] dataEntities) throws KDException {

	}

	//(5) 异常处理
	public void handlerException(DynamicObject[] dataEntities) throws KDException {

	}

	//(6) 处理回滚之后
	public void afterProcessRollback(DynamicObject[] dataEntities) throws KDException {

	}

	//(7) 操作返回时
	public void onReturnOperation(IOperationResult operationResult) throws KDException {

	}
}
