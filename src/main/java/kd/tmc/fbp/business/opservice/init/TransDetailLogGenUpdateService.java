package kd.tmc.fbp.business.opservice.init;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.DispatchGetParamHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.init.ITmcSyncData;
import kd.tmc.fbp.common.init.SyncDataResult;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 历史交易明细数据生成交易明细日志更新功能
 * 
 */
public class TransDetailLogGenUpdateService implements ITmcSyncData {
	
	private static final Log logger = LogFactory.getLog(TransDetailLogGenUpdateService.class);
	
	private static final String BIZ_DATE_PROP = "bizdate";
	
	/**
	 * Used when the configured parameter is empty. Above this many rows, a five-year window is
	 * processed one month at a time.
	 */
	private static final int DEFAULT_THRESHOD = 1000000;
	
	private static final String ALGO_KEY = "TransDetailLogGenUpdateService";

	@Override
	public SyncDataResult syncData() {
		SyncDataResult result = new SyncDataResult();
		
		result.setBeginDate(new Date());
		
		logger.info("交易明细日志初始化执行start...");
		
		// 获取参数中心配置的阈值
		long rootOrgId = OrgUnitServiceHelper.getRootOrgId();
		int transDetailThreshold = getThreshold(rootOrgId);
		logger.info("交易明细日志初始化获取到的阈值：" + transDetailThreshold);
		
		// 交易明细最早时间，最晚的时间。
		QFilter qFilter = new QFilter(BIZ_DATE_PROP, "is not null", null);
		DynamicObjectCollection query = QueryServiceHelper.query(
				"bei_transdetail",
				"min(bizdate) startDate, max(bizdate) endDate", 
				new QFilter[] {qFilter}, 
				null, 
				1);
		
		if (query == null || query.get(0) == null || query.get(0).getDate("startDate") == null
				|| query.get(0).getDate("endDate") == null) {
			result.setEndDate(new Date());
			
			result.setResult("no data,no execute");
			return result;
		}
		
		Date startDate = query.get(0).getDate("startDate");
		Date endDate = query.get(0).getDate("endDate");
		
		logger.info("交易明细日志初始化最早时间：" + startDate + " 最晚时间：" + endDate);
		
		// Windows are half-open, so the test uses <= rather than <. A window that begins exactly
		// on the latest bizdate still runs and picks up that day's rows.
		while(startDate.compareTo(endDate) <= 0 ) {
			// 取5年
			Date fiveYearEndDate = DateUtils.getNextYear(startDate, 5);
			
			QFilter dateFilter = dateFilter(startDate, fiveYearEndDate);
			dateFilter.and(otherFilters());
			
			// Counts with the same date and org filters the save will use, so the threshold is
			// compared against the rows that would actually be loaded.
			int count = TmcDataServiceHelper.count("bei_transdetail", new QFilter[] {dateFilter});
			logger.info("交易明细日志初始化开始时间："+ startDate + " 结束时间：" + fiveYearEndDate + " count: " + count);
			
			// 不超过阈值则直接按照组织、业务日期分组保存，超过阈值则按月拆分查询保存
			if (count > transDetailThreshold) {
				saveLogsByMonth(startDate, fiveYearEndDate);
			} else {
				saveLogsByGroupMonth(startDate, fiveYearEndDate);
			}
			
			// The next window starts at the previous exclusive end, so adjacent windows neither
			// overlap nor leave a gap.
			startDate = fiveYearEndDate;
		}
		
		logger.info("交易明细日志初始化执行end...");
		
		result.setEndDate(new Date());
		
		result.setResult("execute success");
		
		return result;
	}
	
	private int getThreshold(long rootOrgId) {
		
		int threshold = DispatchGetParamHelper.getParamValue("transdetailthreshold", Integer.class);
		
		if (EmptyUtil.isEmpty(threshold)) {
			threshold = DEFAULT_THRESHOD;
		}
		
		return threshold;
	}
	
	/**
	 * 直接按照组织、业务日期分组查询并保存
	 */
	private void saveLogsByGroupMonth(Date startDate, Date endDate) {
		QFilter dateFilter = dateFilter(startDate, endDate);
		dateFilter.and(otherFilters());
		
		DataSet ds = QueryServiceHelper.queryDataSet(ALGO_KEY + "saveLogsByGroupMonth", "bei_transdetail", "company.id,bizdate", new QFilter[] {dateFilter}, null);
		
		// Grouping by org and day collapses many details on the same day into one log row.
		DataSet groupDS = ds.groupBy(new String[] {"company.id", "bizdate"}).finish();
		
		doSaveLogs(groupDS);
		
		ds.close();
	}
	
	/**
	 * 按照月拆分查询并保存
	 */
	private void saveLogsByMonth(Date startDate, Date endDate) {
		while(startDate.compareTo(endDate) < 0) {
			// 取1月
			Date oneMonthEndDate = DateUtils.getNextMonth(startDate, 1);
			
			QFilter dateFilter = dateFilter(startDate, oneMonthEndDate);
			dateFilter.and(otherFilters());
			
			DataSet ds = QueryServiceHelper.queryDataSet(ALGO_KEY + "saveLogsByMonth", "bei_transdetail", "company.id,bizdate", new QFilter[] {dateFilter}, null);
			
			DataSet groupDS = ds.groupBy(new String[] {"company.id", "bizdate"}).finish();
			
			doSaveLogs(groupDS);
			
			startDate = oneMonthEndDate;
			
			ds.close();
		}
	}
	
	/**
	 * Builds every log row in memory and saves them in a single call. The DataSet passed in is
	 * closed here, so callers must not reuse it.
	 */
	private void doSaveLogs(DataSet ds) {
		
		List<DynamicObject> logList = new ArrayList<DynamicObject>(16);
		
		Iterator<Row> preIter = ds.iterator();
		
		while (preIter.hasNext()) {
			Row row = preIter.next();
			
			Long orgId = row.getLong("company.id");
			Date bizDate = row.getDate(BIZ_DATE_PROP);
			
			DynamicObject transDetailLog = TmcDataServiceHelper.newDynamicObject("tda_transdetaillog");

			transDetailLog.set("org", orgId);

			transDetailLog.set("bizdate", bizDate);

			// Each row starts as not finished.
			transDetailLog.set("isfinish", false);

			// The bill number carries only org and month, so all days of one org's month share it.
			// For example, org 100 gives "100-" followed by the six-digit year and month.
			transDetailLog.set("billno", orgId + "-" + DateUtils.formatString(DateUtils.getFirstDayOfMonth(bizDate), "yyyyMM"));

			transDetailLog.set("billstatus", BillStatusEnum.SAVE.getValue());

			transDetailLog.set("creator", RequestContext.get().getCurrUserId());

			transDetailLog.set("createtime", DateUtils.getCurrentTime());
			
			logList.add(transDetailLog);
		}
		
		// 保存日志
		TmcDataServiceHelper.save(logList.toArray(new DynamicObject[0]));
		
		ds.close();
	}
	
	/**
	 * Details whose company id is 0 have no org. They are left out of both the count and the save.
	 */
	private QFilter otherFilters() {
		// 排除未关联组织的交易明细
		return new QFilter("company.id", "!=", 0);
	}
	
	/**
	 * The start bound is inclusive and the end bound is exclusive.
	 */
	private QFilter dateFilter(Date startDate, Date endDate) {
		QFilter dateFilter  = new QFilter(BIZ_DATE_PROP, ">=", startDate);
		dateFilter.and(BIZ_DATE_PROP, "<", endDate);
		
		return dateFilter;
	}

}
