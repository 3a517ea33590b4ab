/*
 * Writes approved change-bill values back onto their source bills. beforeProcess loads all source
 * bills in one query. For each change bill it lets the subclass handle custom properties,
 * snapshots the source bill into history, then writes each change row's converted value onto a
 * header field or an entry row; the modified source bills are then saved together. getNewValue
 * turns the stored text into the right type for each info type, and processEntry with
 * putEntryRowMap uses entryRowMap to find or create the target entry row. Subclasses supply
 * custom-property handling and the history table, entity name and version prefix.
 */
package kd.tmc.fbp.business.opservice.changebill;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntryType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.KDException;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.BooleanEnum;
import kd.tmc.fbp.common.enums.ChangeInfoTypeEnum;
import kd.tmc.fbp.common.helper.BillChangeHistoryHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 变更单审核流程回写服务基类
 */
public abstract class AbstractChangeBillAuditService extends AbstractTmcBizOppService {
	/** 本地变量，登记变更分录行与目标分录行变动关系 **/
	private final Map<String, DynamicObject> entryRowMap = new HashMap<>(16);

	@Override
	public List<String> getSelector() {
		// Adds the change bill's header fields and the entryentity row fields that beforeProcess
		// and getNewValue read.
		List<String> selector = super.getSelector();
		selector.add("billno");
		selector.add("srcbillpk");
		selector.add("srcbilltype");
		selector.add("chgreason");
		selector.add("entryentity");
		selector.add("entryentity.srcentryid");
		selector.add("entryentity.fieldname");
		selector.add("entryentity.entryname");
		selector.add("entryentity.srcbillentryid");
		selector.add("entryentity.newvalue");
		selector.add("entryentity.infotype");
		selector.add("entryentity.changeattachment");
		selector.add("entryentity.srcbillid");
		selector.add("modifier");
		return selector;
	}

	@Override
	public void beforeProcess(List<ExtendedDataEntity> dataEntities) throws KDException {
		super.beforeProcess(dataEntities);
		// All source bills are loaded with the first change bill's srcbilltype, so every change
		// bill in the batch must point at the same source type. Their srcbillpk values must also
		// be distinct, because Collectors.toMap throws IllegalStateException on a duplicate key.
		List<DynamicObject> srcBills = new ArrayList<>(dataEntities.size());
		// 源单据批量查询
		Map<Long, String> srcBillTypeMap = dataEntities.stream().collect(Collectors.toMap(
				item -> item.getDataEntity().getLong("srcbillpk"),
				item -> item.getDataEntity().getString("srcbilltype")));

		// 按首个变更单的源单类型查询源单据
		DynamicObject[] srcBillArr = TmcDataServiceHelper.load(srcBillTypeMap.keySet().toArray(),
				MetadataServiceHelper.getDataEntityType(dataEntities.get(0).getDataEntity().getString("srcbilltype")));
		// srcBillArr此时是存量
		Map<Long, DynamicObject> srcBillMap = Arrays.stream(srcBillArr).collect(
				Collectors.toMap(v -> v.getLong("id"), v -> v));
		// Each change bill edits its own in-memory source bill taken from srcBillMap; nothing is
		// persisted until the single save after the loop.
		for (ExtendedDataEntity dataEntity : dataEntities) {
			// 执行回写逻辑
			DynamicObject changeBill = dataEntity.getDataEntity();
			// The entry-row cache is reset for each change bill, so keys only need to be unique
			// within one bill and a row created for one bill is never reused for another.
			entryRowMap.clear();
			long srcBillPk = changeBill.getLong("srcbillpk");
			DynamicObject srcBill = srcBillMap.get(srcBillPk);
			// Custom properties are handled first, so the history snapshot records the source bill
			// after dealCustomProps but before any change row is applied.
			dealCustomProps(srcBill, changeBill);
			// 保存变更前镜像
			saveHistory(srcBill, changeBill);
			DynamicObjectCollection changeEntry = changeBill.getDynamicObjectCollection("entryentity");
			for (DynamicObject row : changeEntry) {
				// srcentryid and entryname are trimmed because they become part of the entryRowMap
				// key.
				String seq = row.getString("srcentryid").trim();
				String fieldName = row.getString("fieldname");
				String entryName = row.getString("entryname").trim();
				long entryId = row.getLong("srcbillentryid");
				// 获取变更值
				Object value = getNewValue(srcBill, row, fieldName, entryName);
				// 获取变更的分录，此处是将变更给目标分录中去
				if (EmptyUtil.isNoEmpty(entryName)) {
					DynamicObjectCollection entryValue = srcBill.getDynamicObjectCollection(entryName);
					// Rows are put in seq order before lookup and before any new row is appended
					// with seq equal to the collection size.
					entryValue.sort(Comparator.comparingInt(row2 -> row2.getInt("seq")));
					processEntry(entryValue, seq, fieldName, entryName, value, entryId);
				} else {
					// An empty entryName means a header field, which is set directly; for
					// MULBASEDATA and ATTACHMENT the value set is a whole collection.
					srcBill.set(fieldName, value);
				}
			}
			// The modifier is set to the change bill modifier's id and modifytime to the current
			// time.
			srcBill.set("modifier", changeBill.getDynamicObject("modifier").getLong("id"));
			srcBill.set("modifytime", new Date());
			srcBills.add(srcBill);
		}
		// One save covers the source bills of the whole batch, after every change bill has been
		// applied.
		SaveServiceHelper.save(srcBills.toArray(new DynamicObject[0]));
	}

	/**
	 * All write-back work happens in beforeProcess, so this stage does nothing.
	 */
	@Override
	public void process(DynamicObject[] dataEntities) throws KDException {
	}

	/**
	 * 处理自定义属性
	 *
	 * @param srcBill 源单据
	 * @param changeBill 变更单据
	 */
	protected abstract void dealCustomProps(DynamicObject srcBill, DynamicObject changeBill);

	/**
	 * 获取保存变更前的中间表名
	 */
	protected abstract String getHistoryTableName();

	/**
	 * 获取目标单据对应变更记录分录名称
	 */
	protected abstract String getHistoryEntityName();

	/**
	 * 获取单据变更历史版本前缀
	 * @return 历史记录版本号前缀
	 */
	protected abstract String getHistoryVersionPrefix();

	/**
	 * 保存单据变更前的相关信息快照数据
	 *
	 * @param srcBill 变更前的源单据
	 * @param changeBill 变更单
	 */
	private void saveHistory(DynamicObject srcBill, DynamicObject changeBill) {
		// 保存变更前的单据信息的快照数据
		BillChangeHistoryHelper.addChangeHistory((Long) changeBill.getPkValue(), changeBill.getDataEntityType().getName(), changeBill.getString("billno"),
				changeBill.getString("chgreason"), getHistoryVersionPrefix(), srcBill, getHistoryTableName(), getHistoryEntityName());
	}

	/**
	 * 分录行变更处理~~
	 *
	 * @param entryValue 分录数据集
	 * @param seq 变更分录目标行标识
	 * @param fieldName 变更字段（精确值）
	 * @param entryName 变更分录名称（精确值）
	 * @param value 变更新值（精确值）
	 * @param entryId 分录行id
	 */
	private void processEntry(DynamicObjectCollection entryValue, String seq, String fieldName, String entryName,
			Object value, long entryId) {
		// The key joins entry name, target seq text and source entry id. For example, "entry" with
		// seq "3" and entryId 0 gives "entry30", so several change rows with the same key write
		// their fields onto one target row.
		String entryRowKey = entryName + seq + entryId;
		DynamicObject targetEntryRow = entryRowMap.get(entryRowKey);
		if (targetEntryRow == null) {
			targetEntryRow = putEntryRowMap(entryValue, entryRowKey, entryId);
		}
		// 给字段值赋值
		if (targetEntryRow != null) {
			targetEntryRow.set(fieldName, value);
		}
	}

	/**
	 * 将目标分录行放到本地缓存中
	 * @param entryValue 分录数据集
	 * @param entryRowKey 登记到缓存的键值对的Key
	 * @param entryId 目标分录行id
	 * @return 返回分录行
	 */
	private DynamicObject putEntryRowMap(DynamicObjectCollection entryValue,
			String entryRowKey, long entryId) {
		DynamicObject resEntryRow = null;
		// 非新增行
		if (entryId != 0 && entryId != 1) {
			// The loop does not stop at a match. If no row has this id, nothing is cached and null
			// is returned, so a later change row with the same key searches again.
			for (DynamicObject entryRow : entryValue) {
				long id = entryRow.getLong("id");
				if (id == entryId) {
					entryRowMap.put(entryRowKey, entryRow);
					resEntryRow = entryRow;
				}
			}
		} else {
			// 新增行
			DynamicObject newRow = entryValue.addNew();
			// The seq is the size after addNew; for example, three existing rows give the new row
			// seq 4.
			long newSeq = entryValue.size();
			newRow.set("seq", newSeq);
			entryRowMap.put(entryRowKey, newRow);
			resEntryRow = newRow;
		}
		return resEntryRow;
	}

	/**
	 * 根据变更字段的类型获取变更后的值
	 *
	 * @param srcBill 源单据
	 * @param row 变更单实体行
	 * @param fieldName 字段名
	 * @param entryName 分录名
	 * @return 变更后的值
	 */
	private Object getNewValue(DynamicObject srcBill, DynamicObject row, String fieldName, String entryName) {
		String newValue = row.getString("newvalue");
		String infoType = row.getString("infotype");
		ChangeInfoTypeEnum infoTypeEnum = ChangeInfoTypeEnum.getEnumByValue(infoType);
		Object value;
		// Values are stored as text, and each info type converts them to what the target property
		// holds; types not listed keep the raw newvalue string.
		switch (infoTypeEnum) {
			case MULBASEDATA:
				value = getMulBaseDataValue(srcBill, row, entryName, fieldName);
				break;
			case BASEDATA:
				if (EmptyUtil.isNoEmpty(entryName)) {
					// Inside an entry, the property is looked up on the entry's item type. A
					// BasedataProp gets the loaded base data object, and any other property gets
					// the trimmed id string, with blank becoming null.
					IDataEntityProperty property = srcBill.getDynamicObjectCollection(entryName).getDynamicObjectType().getProperties().get(fieldName);
					String srcBillId = row.getString("srcbillid");
					if (property instanceof BasedataProp) {
						String entityName = ((BasedataProp) property).getBaseEntityId();
						// 业务表中的变更字段类型为字符串也存基础资料ID，这里进行转换，校验空值
						value = EmptyUtil.isNoEmpty(srcBillId) ? TmcDataServiceHelper.loadSingle(srcBillId, entityName) : null;
					} else {
						value = EmptyUtil.isNoEmpty(row.getString("srcbillid").trim()) ? row.getString("srcbillid").trim() : null;
					}
				} else {
					// Header base data keeps only the trimmed id string; blank becomes null.
					value = EmptyUtil.isNoEmpty(row.getString("srcbillid").trim()) ? row.getString("srcbillid").trim() : null;
				}
				break;
			case DATE:
				// The value is parsed with pattern yyyy-MM-dd, so newvalue must be a date-only
				// string in that form.
				value = DateUtils.stringToDate(newValue, "yyyy-MM-dd");
				break;
			case BOOLEAN:
				// The result is true only when newvalue equals the name of BooleanEnum.TRUE; null
				// or any other text gives false.
				value = newValue != null && newValue.equals(BooleanEnum.TRUE.getName());
				break;
			case ATTACHMENT:
				value = getAttachmentValue(row);
				break;
			default:
				value = newValue;
				break;
		}
		return value;
	}

	/**
	 * 获取变更单中的附件
	 */
	private Object getAttachmentValue(DynamicObject row) {
		DynamicObjectCollection changeAttachmentCol = row.getDynamicObjectCollection("changeattachment");
		// A fresh collection of the same item type holds new rows, so the change bill's own
		// attachment rows are not placed into the source bill.
		DynamicObjectCollection entryAttNewValue = new DynamicObjectCollection(changeAttachmentCol.getDynamicObjectType(), null);
		ORM orm = ORM.create();
		for (DynamicObject changeAttachment : changeAttachmentCol) {
			DynamicObject targetAttachment = getTargetAttachment(orm, changeAttachment);
			// Only the value at property index 1 of each change attachment row is carried over,
			// into fbasedataid.
			targetAttachment.set("fbasedataid", changeAttachment.get(1));
			entryAttNewValue.add(targetAttachment);
		}
		return entryAttNewValue;
	}

	/**
	 * 构建附件分录
	 */
	private DynamicObject getTargetAttachment(ORM orm, DynamicObject changeAttachment) {
		return orm.newDynamicObject((DynamicObjectType) changeAttachment.getDataEntityType());
	}

	/**
	 * 删除无效行数据
	 *
	 * @param billObj 单据对象
	 * @param entryName 分录名
	 */
	public void deleteInvalidRows(DynamicObject billObj, String entryName) {
		DynamicObjectCollection rows = billObj.getDynamicObjectCollection(entryName);
		if (EmptyUtil.isNoEmpty(rows)) {
			MainEntityType mainType = (MainEntityType)billObj.getDataEntityType();
			EntryProp entryProp = (EntryProp)mainType.getProperties().get(entryName);
			// The key field id comes from the entry's metadata; if none is defined, only
			// duplicate-seq removal applies.
			String key = entryProp.getKeyFieldId();
			Iterator<DynamicObject> ite = rows.iterator();
			Set<String> seqSet = new HashSet<>(16);
			// Iterator.remove is used because rows are deleted while the collection is being
			// walked.
			while (ite.hasNext()) {
				DynamicObject obj = ite.next();
				// "key 字段"为空的行视为无效行，删除
				if (key != null) {
					Object keyFieldValue = obj.get(key);
					// A row is invalid when its key value is null, blank after trim, or an empty
					// collection, or when the key is indextype and the value is the string "0".
					if (keyFieldValue == null || keyFieldValue.toString().trim().equals("")
							|| (keyFieldValue instanceof DynamicObjectCollection && ((DynamicObjectCollection)keyFieldValue).isEmpty())
							|| ("indextype".equals(key) && "0".equals(keyFieldValue))) {
						ite.remove();
						continue;
					}
				}
				// 判断分录行是否重复，根据 seq 做逻辑判断，如果重复，删除当前行
				if (seqSet.contains(obj.getString("seq"))) {
					ite.remove();
					continue;
				}
				seqSet.add(obj.getString("seq"));
			}
		}
	}

	/**
	 * 获取多选基础资料值
	 *
	 * @param srcBill 源单据
	 * @param row 变更单分录行
	 * @param entryName 分录实体属性名
	 * @param fieldName 字段名称
	 */
	private Object getMulBaseDataValue(DynamicObject srcBill, DynamicObject row, String entryName, String fieldName) {
		DynamicObjectCollection col = new DynamicObjectCollection();
		DynamicObject tempRow = null;
		if (EmptyUtil.isNoEmpty(entryName)) {
			// For an entry field, a throwaway row of the entry type is built only to read property
			// metadata; for a header field the source bill itself serves.
			EntryType entryType = (EntryType)((EntryProp)srcBill.getDataEntityType().getProperties().get(entryName)).getItemType();
			tempRow = new DynamicObject(entryType);
		} else {
			tempRow = srcBill;
		}
		MulBasedataProp mulBasedataProp = (MulBasedataProp)tempRow.getDataEntityType().getProperties().get(fieldName);
		DynamicObjectType mulBasedataItemType = (DynamicObjectType)mulBasedataProp.getItemType();
		// srcbillid holds comma-separated base data ids, for example "101,102"; only the outer
		// string is trimmed.
		String value = row.getString("srcbillid").trim(); // 直接获取字符串类型的基础资料id数据
		if (EmptyUtil.isNoEmpty(value)) {
			String[] ids = value.split(",");
			QFilter idFilter = new QFilter("id", "in", transToSet(ids));
			DynamicObject[] baseDataValues =
					BusinessDataServiceHelper.load(mulBasedataProp.getBaseEntityId(), "id", new QFilter[] {idFilter});
			for (DynamicObject baseData : baseDataValues) {
				DynamicObject dynObj = new DynamicObject(mulBasedataItemType);
				// Each loaded object is placed at property index 1 of a new item of the
				// multi-basedata item type.
				dynObj.set(1, baseData);
				col.add(dynObj);
			}
		}
		// An empty srcbillid returns an empty collection.
		return col;
	}

	/**
	 * 将String数组转集合
	 *
	 * @param ids id字符串数组
	 * @return 返回ids
	 */
	private Set<Long> transToSet(String[] ids) {
		Set<Long> idSet = new HashSet<>(ids.length);
		for (String id : ids){
			// Long.valueOf throws NumberFormatException on any part that is not a plain number,
			// such as " 102" from "101, 102".
			idSet.add(Long.valueOf(id));
		}
		return idSet;
	}
}
