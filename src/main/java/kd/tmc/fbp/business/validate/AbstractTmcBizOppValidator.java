/*
 * Base class for validators. The platform's no-argument validate() passes the loaded data entities
 * to the subclass's array validate(). getSelector() lists the fields to load (billno, billstatus,
 * company, org, id), and subclasses may override it to load more.
 */
package kd.tmc.fbp.business.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 校验器抽象类约束
 */
public abstract class AbstractTmcBizOppValidator extends AbstractValidator {

    /**
     * 校验时加载单据的查询字段，可重写
     * @return 返回查询字段的集合
     */
    public List<String> getSelector() {
        List<String> selector = new ArrayList<>();
        selector.add("billno");
        selector.add("billstatus");
        selector.add("company");
        selector.add("org");
        selector.add("id");
        return selector;
    }

    @Override
    public void validate() {
        validate(getDataEntities());
    }

    public abstract void validate(ExtendedDataEntity[] dataEntities);
}
