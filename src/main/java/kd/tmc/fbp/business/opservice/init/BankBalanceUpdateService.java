/*
 * Back-fills daily bank balance rows for the past year for accounts without a bank interface. For
 * each day from 365 days ago up to yesterday, it finds the accounts open that day and drops the
 * accounts, or account/currency pairs, that already have a balance row. It then copies their
 * previous balance forward as a new row dated that day. syncData walks the days in ascending
 * order, which matters because each later day copies the previous day's rows, including rows
 * inserted on the pass before. The first day instead looks back to the latest earlier balance.
 * Rows are built as 26-value arrays and batch-inserted with raw SQL.
 */
package kd.tmc.fbp.business.opservice.init;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.olap.util.Pair;
import kd.bos.db.DB;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.constant.DBRouteConst;
import kd.tmc.fbp.common.init.ITmcSyncData;
import kd.tmc.fbp.common.init.SyncDataResult;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 
 *<p>实现银行余额数据初始化：</p>
 *<p>1. 查询开户时间在当前日期之前的账户</p>
 *<p>2. 当前账户是否结束日期在当前日期之后，或者为空</p>
 *<p>3. 对符合条件的账户，把上一日的数据插入到当天</p>
 *<p>4. 如果当前账户当前交易日已存在余额记录，则不生成当前交易日记录</p>
 *
 */
public class BankBalanceUpdateService implements ITmcSyncData {

	/**
	 * Columns read from each source balance; addNewRow copies them by name into insert order, so a
	 * field added here also needs an array slot there and a column in saveOneDate's SQL.
	 */
	private static final String SELECT_FIELD = "id,billstatus,company,billno,bizdate,currency,amount,valibalance,"
			+ "lstbalance,bank,accountbank,datasource,freezebalance,extraaccno,description,logo,isupdate,"
			+ "modifytime,auditdate,createtime,modifier,sourcebillid,auditor,creator,exchangerate,locamt";
	private static final String ACCOUNTBANK = "accountbank";
	private static final String BIZDATE = "bizdate";
	/**
	 * 当前生成余额天数
	 */
	private static int updateDays = 365;

	private static final Log logger = LogFactory.getLog(BankBalanceUpdateService.class);

	/**
	 * Returns the begin and end times, the number of rows inserted over all days and, only if some
	 * days failed, their dates joined by commas; a day that throws is logged and skipped without
	 * stopping later days.
	 */
	@Override
	public SyncDataResult syncData() {
		SyncDataResult result = new SyncDataResult();
		result.setBeginDate(DateUtils.getCurrentTime());
		int successCount = 0;
		Date currentDate = DateUtils.getCurrentDate();
		// 错误日期
		StringBuilder faildDate = new StringBuilder();

		/**
		 * 以今天为基准，逐日处理之前updateDays天的银行余额数据，按日批量插入数据库
		 */
		for (int i = 0; i < updateDays; i++) {
			long oneDateBeginTime = System.currentTimeMillis();
			// With updateDays = 365, i = 0 gives the date 365 days before today and i = 364 gives
			// yesterday, so today itself is never filled.
			Date updateDate = DateUtils.getNextDay(currentDate, i - updateDays);

			try {
				
				//查询出当天有效的单币种账户和多币种账户
				Set<Long> singleAccount = new HashSet<>(16);
				Set<Long> multiAccount = new HashSet<>(16);
				List<Pair<Long, Long>> multiAccountInfo = new ArrayList<>(10);
				// Fills the three collections in place; multiAccountInfo receives one pair per
				// multi-currency account and currency.
				getAccountIds(updateDate, singleAccount, multiAccount, multiAccountInfo);
				
				//找到当天没有余额的单币种账户
				Set<Long> updateAccount = getHaveBalanceAccountIds(updateDate, singleAccount);

				logger.info("当天需要升级余额账户数量" + updateAccount.size() + "日期：" + DateUtils.formatString(updateDate, "yyyy-MM-dd"));
				logger.info(DateUtils.formatString(updateDate, "yyyy-MM-dd") + "当天需要升级余额的账户：" + updateAccount.stream().map(a -> String.valueOf(a)).collect(Collectors.joining(",")));
				
				// Collects every new row for this date so the whole day is written in one batch
				// insert.
				List<Object[]> oneDateBatch = new ArrayList<>(10);
				//第一天取该日期之前最近的一条余额，
				//之后各天取前一天的余额
				if (i == 0) {
					//处理单币种账户
					for (Long updateAccountId : updateAccount) {
						// One query per account because the latest earlier balance may lie on any
						// past date, not only the day before.
						dealOneAccount(updateDate, updateAccountId, oneDateBatch);
					}
					//处理多币种账户
					dealFirstMultiAccount(multiAccount, multiAccountInfo, updateDate, oneDateBatch);
					
				} else {
					//处理单币种账户
					dealBatchAccount(updateDate, updateAccount, oneDateBatch);
					
					//处理多币种账户
					dealBatchMultiAccount(multiAccount, multiAccountInfo, updateDate, oneDateBatch);				
				}
				
				// An empty batch skips the insert and leaves the count unchanged.
				if (EmptyUtil.isNoEmpty(oneDateBatch)) {
					//批量插入业务余额表
					saveOneDate(oneDateBatch);
					// Counts inserted rows, not accounts; a single-currency account whose previous
					// day holds two rows adds two.
					successCount += oneDateBatch.size();
					logger.info("账户余额升级，日期：" + DateUtils.formatString(updateDate, "yyyy-MM-dd") + " 插入数量:" + oneDateBatch.size());
					// Index 10 of each row holds the account id set in addNewRow.
					logger.info(DateUtils.formatString(updateDate, "yyyy-MM-dd") + "账户余额升级账户："
							+ oneDateBatch.stream().map(r -> String.valueOf(r[10])).collect(Collectors.joining(",")));
				}
				
				logger.info("一天余额升级耗时:" + (System.currentTimeMillis() - oneDateBeginTime) + "date:" + DateUtils.formatString(updateDate, "yyyy-MM-dd"));
				
			} catch (Exception e) {
				logger.error("账户余额升级失败" + DateUtils.formatString(updateDate, "yyyy-MM-dd"));
				logger.error(e);
				// Failed dates build up as yyyy-MM-dd values separated by commas, with no comma
				// before the first one.
				faildDate.append(faildDate.length() == 0 ? "" : ",").append(DateUtils.formatString(updateDate, "yyyy-MM-dd"));
			}
		}
		
		result.setSuccessCount(successCount);
		result.setEndDate(DateUtils.getCurrentTime());
		
		// The result text is set only when at least one day failed.
		if (EmptyUtil.isNoEmpty(faildDate.toString())) {
			result.setResult(faildDate.toString());
		}
		
		return result;
	}

	/**
	 * For days after the first, it removes the account/currency pairs that already have a balance
	 * on updateDate. For each remaining pair, it copies the latest row dated on the previous day.
	 * A pair with no row on that previous day yields nothing for updateDate.
	 */
	private void dealBatchMultiAccount(Set<Long> multiAccount, List<Pair<Long, Long>> multiAccountInfo, Date updateDate,
			List<Object[]> oneDateBatch) {
		QFilter filter = new QFilter(ACCOUNTBANK, "in", multiAccount);

		QFilter dateFilter = new QFilter(BIZDATE, ">=", DateUtils.getDataFormat(updateDate, true));
		dateFilter.and(BIZDATE, "<", DateUtils.getDataFormat(DateUtils.getNextDay(updateDate, 1), true));
		filter.and(dateFilter);

		// 查询多币种账户当天已有余额的账户和币种
		DataSet ds = QueryServiceHelper.queryDataSet("BankBalanceUpdateService.getHaveBalanceAccountIds",
				"bei_bankbalance", "accountbank,currency", new QFilter[] { filter }, null);
		
		List<Pair<Long, Long>> haveBalanceAccountInfo = new ArrayList<>(10);
		while (ds.hasNext()) {
			Row row = ds.next();
			haveBalanceAccountInfo.add(new Pair<Long, Long>(row.getLong("accountbank"), row.getLong("currency")));
		}
		ds.close();

		// Mutates the caller's list; afterwards it holds only the pairs still missing a balance
		// for updateDate.
		multiAccountInfo.removeAll(haveBalanceAccountInfo);

		for (Pair<Long, Long> tempInfo : multiAccountInfo) {
			// The source window is the single day before updateDate, filled either by existing
			// data or by the previous loop pass.
			Date lastDate = DateUtils.getNextDay(updateDate, -1);
			QFilter lastBalanceFilter = new QFilter(ACCOUNTBANK, "=", tempInfo.getValue0());
			lastBalanceFilter.and("currency", "=", tempInfo.getValue1());
			QFilter lastBalaceDateFilter = new QFilter(BIZDATE, ">=", DateUtils.getDataFormat(lastDate, true));
			lastBalaceDateFilter.and(BIZDATE, "<", DateUtils.getDataFormat(updateDate, true));

			// The rows are ordered by bizdate descending and capped at one, so only the latest row
			// of that day is copied per pair.
			DataSet lastBalance = QueryServiceHelper.queryDataSet("BankBalanceUpdateService.queryone", "bei_bankbalance",
					SELECT_FIELD, new QFilter[] { lastBalanceFilter, lastBalaceDateFilter }, "bizdate desc", 1);

			addNewRow(updateDate, oneDateBatch, lastBalance);
		}
	}

	/**
	 * This is the first-day variant of dealBatchMultiAccount. It removes pairs that already have a
	 * balance in the same way, but each remaining pair copies its most recent balance dated before
	 * updateDate.
	 */
	private void dealFirstMultiAccount(Set<Long> multiAccount, List<Pair<Long, Long>> multiAccountInfo, Date updateDate,
			List<Object[]> oneDateBatch) {
		QFilter filter = new QFilter(ACCOUNTBANK, "in", multiAccount);

		QFilter dateFilter = new QFilter(BIZDATE, ">=", DateUtils.getDataFormat(updateDate, true));
		dateFilter.and(BIZDATE, "<", DateUtils.getDataFormat(DateUtils.getNextDay(updateDate, 1), true));
		filter.and(dateFilter);

		// 查询多币种账户当天已有余额的账户和币种
		DataSet ds = QueryServiceHelper.queryDataSet("BankBalanceUpdateService.getHaveBalanceAccountIds",
				"bei_bankbalance", "accountbank,currency", new QFilter[] { filter }, null);
		
		List<Pair<Long, Long>> haveBalanceAccountInfo = new ArrayList<>(10);
		while (ds.hasNext()) {
			Row row = ds.next();
			haveBalanceAccountInfo.add(new Pair<Long, Long>(row.getLong("accountbank"), row.getLong("currency")));
		}
		ds.close();

		multiAccountInfo.removeAll(haveBalanceAccountInfo);

		for (Pair<Long, Long> tempInfo : multiAccountInfo) {			
			QFilter lastBalanceFilter = new QFilter(ACCOUNTBANK, "=", tempInfo.getValue0());
			lastBalanceFilter.and("currency", "=", tempInfo.getValue1());
			// There is no lower bound on bizdate, so a pair whose last balance is months old still
			// has it carried forward.
			lastBalanceFilter.and(BIZDATE, "<", updateDate);

			DataSet lastBalance = QueryServiceHelper.queryDataSet("BankBalanceUpdateService.queryone", "bei_bankbalance",
					SELECT_FIELD, lastBalanceFilter.toArray(), "bizdate desc", 1);

			addNewRow(updateDate, oneDateBatch, lastBalance);
		}
	}

	/**
	 * For later days, one query copies every row dated the day before updateDate for all accounts
	 * in updateAccount. There is no ordering or cap, so each matching row becomes its own new row.
	 */
	private void dealBatchAccount(Date updateDate, Set<Long> updateAccount, List<Object[]> oneDateBatch) {
		Date lastDate = DateUtils.getNextDay(updateDate, -1);
		QFilter filter = new QFilter(ACCOUNTBANK, "in", updateAccount);
		QFilter dateFilter = new QFilter(BIZDATE, ">=", DateUtils.getDataFormat(lastDate, true));
		dateFilter.and(BIZDATE, "<", DateUtils.getDataFormat(updateDate, true));

		filter.and(dateFilter);

		DataSet lastBalance = QueryServiceHelper.queryDataSet("BankBalanceUpdateService.queryone", "bei_bankbalance",
				SELECT_FIELD, filter.toArray(), null);

		addNewRow(updateDate, oneDateBatch, lastBalance);
	}

	/**
	 * The column order here must match the array indices filled in addNewRow; DB.executeBatch
	 * inserts one row per array on the TMC route.
	 */
	private void saveOneDate(List<Object[]> oneDateBatch) {
		String insertSql = "insert into t_bei_bankbalance(fid,fbillstatus,fcompanyid,fbillno,fbizdate,fcurrencyid,famount,fvalibalance,flstbalance,fbankid,faccountbankid,fdatasource,ffreezebalance,fextraaccno,fdescription,flogo,fisupdate,fmodifytime,fauditdate,fcreatetime,fmodifierid,fsourcebillid,fauditorid,fcreatorid,fexchangerate,flocamt) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
		DB.executeBatch(DBRouteConst.TMC, insertSql, oneDateBatch);
	}

	/**
	 * 处理单币种账户
	 * @param updateDate 生成余额的日期
	 * @param updateAccountId 账户ID
	 * @param oneDateBatch 余额集合
	 */
	private void dealOneAccount(Date updateDate, Long updateAccountId, List<Object[]> oneDateBatch) {
		// Filters on the account only, not the currency, and takes the latest earlier row; an
		// account with no earlier balance produces no row.
		QFilter filter = new QFilter(ACCOUNTBANK, "=", updateAccountId);
		filter.and(BIZDATE, "<", updateDate);
		DataSet lastBalance = QueryServiceHelper.queryDataSet("BankBalanceUpdateService.queryone", "bei_bankbalance",
				SELECT_FIELD, filter.toArray(), "bizdate desc", 1);
		addNewRow(updateDate, oneDateBatch, lastBalance);
	}

	/**
	 * 按查询到的余额记录生成指定日期的新余额行，用于原生SQL批量插入
	 * 
	 * @param updateDate 生成余额的日期
	 * @param oneDateBatch 余额集合
	 * @param lastBalance 作为来源的余额记录
	 */
	private void addNewRow(Date updateDate, List<Object[]> oneDateBatch, DataSet lastBalance) {
		// The DataSet is iterated and then closed here, so callers must not reuse it after this
		// call.
		for (Row row : lastBalance) {
			Object[] newRow = new Object[26];
			// Each copy gets a fresh global id, and the source row's id goes to index 21 as
			// fsourcebillid.
			newRow[0] = DBServiceHelper.genGlobalLongId();
			newRow[1] = row.get("billstatus");
			newRow[2] = row.get("company");
			newRow[3] = row.get("billno");
			// Only the date is replaced; amounts and balances are copied unchanged.
			newRow[4] = updateDate;
			newRow[5] = row.get("currency");
			newRow[6] = row.get("amount");
			newRow[7] = row.get("valibalance");
			newRow[8] = row.get("lstbalance");
			newRow[9] = row.get("bank");
			newRow[10] = row.get(ACCOUNTBANK);
			// Marks the row's data source as produced by this update.
			newRow[11] = "update";
			newRow[12] = row.get("freezebalance");
			newRow[13] = row.get("extraaccno");
			newRow[14] = row.get("description");
			newRow[15] = row.get("logo");
			newRow[16] = row.get("isupdate");
			// Modify time becomes the insert time, while the create time and audit date keep the
			// source's values.
			newRow[17] = new Date();
			newRow[18] = row.get("auditdate");
			newRow[19] = row.get("createtime");
			newRow[20] = row.get("modifier");
			newRow[21] = row.get("id");
			newRow[22] = row.get("auditor");
			newRow[23] = row.get("creator");
			newRow[24] = row.get("exchangerate");
			newRow[25] = row.get("locamt");

			oneDateBatch.add(newRow);
		}
		lastBalance.close();
	}
	
	/**
	 * 只算单币种，多币种当多个账户
	 * @param queryDate
	 *            查询日期
	 * @param singleAccount
	 *            获取单一账户集合
	 * @param multiAccount
	 *            获取多币种账户的集合
	 * @param multiAccountInfo
	 *            获取多币种账户的账户和币种
	 */
	public static void getAccountIds(Date queryDate, Set<Long> singleAccount, Set<Long> multiAccount, List<Pair<Long, Long>> multiAccountInfo) {
		// Leaves out accounts flagged as having a bank interface.
		QFilter notBankIntefaceFilter = new QFilter("issetbankinterface", "=", Boolean.FALSE);

		// Uses opening before the day after queryDate, so an account opened on queryDate itself
		// counts.
		QFilter accountFilter = new QFilter("opendate", "<",
				DateUtils.getNextDay(DateUtils.getDataFormat(queryDate, true), 1));

		// An account still counts as open if closedate is empty or falls on or after the next day,
		// so one closed on queryDate is left out.
		QFilter closeDateFilter = new QFilter("closedate", "is null", null)
				.or("closedate", ">=", DateUtils.getNextDay(DateUtils.getDataFormat(queryDate, true), 1));

		// Grouping by id counts one row per currency entry, so accnum is the number of currencies
		// on the account.
		DataSet bankAcctSet = QueryServiceHelper.queryDataSet("BankAcctSum", "bd_accountbanks",
				"id,currency.fbasedataid.id as currencyid", new QFilter[] { accountFilter, closeDateFilter, notBankIntefaceFilter },
				null).groupBy(new String[] { "id" }).count("accnum").finish();

		// Part 0 is read as accounts with accnum above 1 (multi-currency) and part 1 as all the
		// rest.
		DataSet[] splitAcctDataSet = bankAcctSet.splitByFilter(new String[] { "accnum > 1" }, true);
		for (Row row : splitAcctDataSet[0]) {
			multiAccount.add(row.getLong("id"));
		}

		for (Row row : splitAcctDataSet[1]) {
			singleAccount.add(row.getLong("id"));
		}
		splitAcctDataSet[0].close();
		splitAcctDataSet[1].close();
		bankAcctSet.close();
		
		// The second query lists each multi-currency account's currencies by id alone, because the
		// open/close filters were already applied when building the id set.
		DataSet multiAcctSet = QueryServiceHelper.queryDataSet("multiBankAcctSum", "bd_accountbanks"
				, "id,currency.fbasedataid.id as currencyid", new QFilter[] { new QFilter("id", "in", multiAccount) }, null);
		
		for (Row row : multiAcctSet) {
			multiAccountInfo.add(new Pair<Long, Long>(row.getLong("id"), row.getLong("currencyid")));
		}
		multiAcctSet.close();
		
		logger.info("single账户数量" + singleAccount.size() + "multi账户数量" + multiAccount.size() + "日期："
				+ DateUtils.formatString(queryDate, "yyyy-MM-dd"));
		logger.info("当天需要有余额的single账户："
				+ singleAccount.stream().map(a -> String.valueOf(a)).collect(Collectors.joining(",")));
		logger.info("当天需要有余额的multi账户："
				+ multiAccount.stream().map(a -> String.valueOf(a)).collect(Collectors.joining(",")));
		
	}

	/**
	 * 查询对应日期有余额数据的账户，并从传入集合中移除
	 * @param queryDate
	 *            查询日期
	 * @param accountIds
	 *            只算单账户的账户
	 * @return 在当前日期没有余额的账户ID
	 */
	public static Set<Long> getHaveBalanceAccountIds(Date queryDate, Set<Long> accountIds) {
		// Mutates and returns the same set: accounts with any balance row on queryDate are
		// removed, leaving those that still need one.
		QFilter filter = new QFilter(ACCOUNTBANK, "in", accountIds);

		QFilter dateFilter = new QFilter(BIZDATE, ">=", DateUtils.getDataFormat(queryDate, true));
		dateFilter.and(BIZDATE, "<", DateUtils.getDataFormat(DateUtils.getNextDay(queryDate, 1), true));
		filter.and(dateFilter);

		DataSet ds = QueryServiceHelper.queryDataSet("BankBalanceUpdateService.getHaveBalanceAccountIds",
				"bei_bankbalance", "accountbank,currency", new QFilter[] { filter }, null);
		Set<Long> haveBalanceAccountIds = new HashSet<>(16);
		while (ds.hasNext()) {
			// Only the account id is kept and the currency is ignored, since these accounts have a
			// single currency.
			haveBalanceAccountIds.add(ds.next().getLong("accountbank"));
			
		}
		ds.close();
		
		logger.info("当天有余额账户数量" + haveBalanceAccountIds.size() + "日期：" + DateUtils.formatString(queryDate, "yyyy-MM-dd"));
		logger.info("当天有余额的账户："
				+ haveBalanceAccountIds.stream().map(a -> String.valueOf(a)).collect(Collectors.joining(",")));
		accountIds.removeAll(haveBalanceAccountIds);

		return accountIds;
	}
}
