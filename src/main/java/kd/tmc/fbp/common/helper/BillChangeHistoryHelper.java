/*
 * Records one change to a source bill in two places. A text snapshot of the bill before the change
 * is saved at once to a separate table, and a new history row is added to the bill's own entry
 * collection, which is saved only along with the bill. The version label shared by both is the
 * prefix plus the number of existing history rows plus one, and toText produces the snapshot text.
 */
package kd.tmc.fbp.common.helper;

import java.math.BigDecimal;
import java.util.Date;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;

/**
 * 单据变更历史：在源单的变更记录分录登记版本，并把变更前的单据快照保存到中间表
 */
public class BillChangeHistoryHelper {

    /**
     * 登记一次变更：源单变更记录分录新增一行（版本号 = 前缀 + 第几次变更，变更单id、编号、原因），
     * 变更前的单据值以文本快照存入中间表（billid、version、changebilltype、snapshot）。
     * 分录行随源单一起保存，由调用方保存源单
     *
     * @param changeBillId 变更单id
     * @param changeEntity 变更单实体
     * @param billNo 变更单编号
     * @param chgReason 变更原因
     * @param versionPrefix 版本号前缀
     * @param srcBill 变更前的源单
     * @param historyTable 保存变更前快照的中间表（实体）
     * @param historyEntity 源单的变更记录分录
     */
    public static void addChangeHistory(Long changeBillId, String changeEntity, String billNo, String chgReason,
                                        String versionPrefix, DynamicObject srcBill, String historyTable,
                                        String historyEntity) {
        DynamicObjectCollection histories = srcBill.getDynamicObjectCollection(historyEntity);
        // With prefix V and two rows already present, the new version is V3. The count must be
        // read before addNew grows the collection.
        String version = versionPrefix + (histories.size() + 1);
        DynamicObject snapshot = BusinessDataServiceHelper.newDynamicObject(historyTable);
        snapshot.set("billid", srcBill.getPkValue());
        snapshot.set("version", version);
        snapshot.set("changebilltype", changeEntity);
        // The snapshot reflects srcBill as it is at this moment, so this method must run before
        // the change bill's values are applied.
        snapshot.set("snapshot", toText(srcBill));
        // Saved at once and separately from the source bill, so it persists even if the caller
        // never saves the bill.
        SaveServiceHelper.save(new DynamicObject[]{snapshot});
        DynamicObject history = histories.addNew();
        // seq is read after addNew, so it is the new row's 1-based position, equal to the number
        // in the version.
        history.set("seq", histories.size());
        history.set("version", version);
        history.set("changebillid", changeBillId);
        history.set("changebillno", billNo);
        history.set("changereason", chgReason);
    }

    /**
     * 单据值转文本：{字段=值, ...}，引用取id，分录与多选基础资料为 [{...}, ...]
     */
    private static String toText(DynamicObject obj) {
        // Recursive. Each row of an entry collection is rendered through toText, references render
        // only their primary key, and other values use their string form, with null shown as null.
        StringJoiner text = new StringJoiner(", ", "{", "}");
        for (IDataEntityProperty prop : obj.getDataEntityType().getProperties()) {
            Object value = obj.get(prop.getName());
            if (value instanceof DynamicObjectCollection) {
                value = ((DynamicObjectCollection) value).stream().map(BillChangeHistoryHelper::toText)
                        .collect(Collectors.joining(", ", "[", "]"));
            } else if (value instanceof DynamicObject) {
                value = ((DynamicObject) value).getPkValue();
            } else if (value instanceof BigDecimal) {
                // Trailing zeros are dropped and plain notation is used, so 1.500 becomes 1.5 and
                // 1E+3 becomes 1000.
                value = ((BigDecimal) value).stripTrailingZeros().toPlainString();
            } else if (value instanceof Date) {
                // Dates are rendered as yyyy-MM-dd HH:mm:ss.
                value = DateUtils.formatString((Date) value, "yyyy-MM-dd HH:mm:ss");
            }
            text.add(prop.getName() + "=" + value);
        }
        return text.toString();
    }
}
