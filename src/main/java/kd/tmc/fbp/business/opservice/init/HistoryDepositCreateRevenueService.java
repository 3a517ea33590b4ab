package kd.tmc.fbp.business.opservice.init;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.FinOrgTypeEnum;
import kd.tmc.fbp.common.enums.InvestTypeEnum;
import kd.tmc.fbp.common.helper.TmcBotpHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.init.ITmcSyncData;
import kd.tmc.fbp.common.init.SyncDataResult;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 历史数据补充生成收益单
 * 解活单、续存单补充生成收益单
 */
public class HistoryDepositCreateRevenueService implements ITmcSyncData {
	
	@Override
	public SyncDataResult syncData() {
		SyncDataResult result = new SyncDataResult();
        result.setBeginDate(new Date());
        // Both parts append to the text already in the result, so it starts empty here and the
        // release messages come before the redeposit messages.
        result.setResult("");
        //处理解活单部分
        dealReleaseBillPart(result);
        //处理赎回单生成续存单部分
        dealRedepositBillPart(result);
        result.setEndDate(new Date());
        return result;
	}
	
	/**
	 * 处理赎回单生成续存单部分
	 */
	private void dealRedepositBillPart(SyncDataResult result) {
		StringBuilder sb = new StringBuilder(result.getResult());
		// 续存单查询条件
		QFilter qFilter = new QFilter("isredepositgenerate", "=", Boolean.TRUE);
		qFilter.and(new QFilter("billstatus", "!=", BillStatusEnum.SAVE.getValue()));
		qFilter.and(new QFilter("investvarieties", ">", 0L));
		qFilter.and(new QFilter("finorginfo", ">", 0L));
		DynamicObjectCollection oriDepositCols = QueryServiceHelper.query("cim_deposit",
				"billno,srcdepositno,investvarieties.investtype investtype,intdate,expireredeposit,srcinterest,billstatus,finorginfo",
				new QFilter[] {qFilter});
		if (EmptyUtil.isEmpty(oriDepositCols)) {
			sb.append(ResManager.loadKDString("续存单部分历史数据无需升级。", "HistoryDepositCreateRevenueService_1", "tmc-fbp-business",new Object[]{}));
			result.setResult(sb.toString());
			return;
		}
		
		// Source deposit numbers may repeat when several redeposits share one source. The "in"
		// filter tolerates duplicates.
		List<String> srcDepositNos = oriDepositCols.stream().map(r->r.getString("srcdepositno")).collect(Collectors.toList());
		//查询以源存续单生成的赎回本的收益单
		QFilter revenueFilter = new QFilter("loanbillno", "in",srcDepositNos);
		revenueFilter.and(new QFilter("revenuesort", "=", "redeposit_revenue"));
		DynamicObjectCollection dptRevenueCols = QueryServiceHelper.query("cim_dptrevenue","loanbillno",
				new QFilter[] {revenueFilter});
		List<String> revenuedList = dptRevenueCols.stream().map(r->r.getString("loanbillno")).collect(Collectors.toList());
		//过滤掉已经生成收益单的存续单
		List<DynamicObject> filterdDeposits = oriDepositCols.stream().filter(r->!revenuedList.contains(r.getString("srcdepositno"))).collect(Collectors.toList());
		if (EmptyUtil.isEmpty(filterdDeposits)) {
			sb.append(ResManager.loadKDString("续存单部分历史数据已全部升级。", "HistoryDepositCreateRevenueService_2", "tmc-fbp-business",new Object[]{}));
			result.setResult(sb.toString());
			return;
		}
		//需要校验源存单存在才能去推生成收益单
		int i = 0;
		for(DynamicObject redeposit:filterdDeposits) {
			// One query per redeposit. If no deposit in cim_deposit carries the source number, the
			// bill is skipped without a message and is not counted.
			List<Object> srcDepositIds = QueryServiceHelper.queryPrimaryKeys("cim_deposit",
					new QFilter[] { new QFilter("billno", "=", redeposit.getString("srcdepositno")) }, "", -1);
			if (EmptyUtil.isEmpty(srcDepositIds)) {
				continue;
			}
			OperateOption option = OperateOption.create();
			option.setVariableValue("const_operate_var", "fromRedeposit");
			option.setVariableValue("bizdate", DateUtils.formatString(redeposit.getDate("intdate"), "yyyy-MM-dd"));
			option.setVariableValue("expireredeposit", redeposit.getString("expireredeposit"));
			// This runs before the try block. If srcinterest is null, the exception is not caught
			// per bill and ends the whole run.
			option.setVariableValue("actpreinstamt", redeposit.getBigDecimal("srcinterest").toString());
			option.setVariableValue("ishistorybuild", "1");
			
			// The push runs on the source deposit's entity, chosen from the fin org type and
			// invest type. An empty name means the fin org or its type could not be loaded.
			String upstreamEntity = getUpstreamEntity(redeposit);
			if(EmptyUtil.isEmpty(upstreamEntity)) {
				sb.append(String.format(ResManager.loadKDString("续存单部分续存单号[%s]生成收益单失败,疑是脏数据，请检查。", "HistoryDepositCreateRevenueService_3", "tmc-fbp-business",new Object[]{}),redeposit.getString("billno")));
				continue;
			}
			try {
				//执行下推操作生成收益单
				TmcOperateServiceHelper.execOperate("push2revenue", upstreamEntity, srcDepositIds.toArray(),option);
				// Only audited ("C") redeposits get their revenue audited. The lookup takes every
				// redeposit revenue for the source number, not just the one pushed above.
				if("C".equals(redeposit.getString("billstatus"))) {
					// The revenue entity follows the upstream prefix: cim_* maps to
					// cim_dptrevenue, and anything else maps to ifm_dptrevenue.
					String revenueEntity = upstreamEntity.startsWith("cim_") ? "cim_dptrevenue":"ifm_dptrevenue";
					QFilter redepositRevenueFilter = new QFilter("loanbillno", "=", redeposit.getString("srcdepositno"));
					redepositRevenueFilter.and(new QFilter("revenuesort", "=", "redeposit_revenue"));
					List<Object> revenueIds = QueryServiceHelper.queryPrimaryKeys(revenueEntity, new QFilter[] {redepositRevenueFilter}, "", -1);
					// The audit uses a fresh option, so the push variables such as bizdate are not
					// passed to it.
					option = OperateOption.create();
					option.setVariableValue("const_operate_var", "fromRedeposit");
					//审核收益单
					TmcOperateServiceHelper.execOperate("audit", revenueEntity, revenueIds.toArray(), option);
				}
				// Counts only bills whose push, and audit where it applies, finished without an
				// exception.
				i++;
			} catch (Exception e) {
				// A failure is recorded and the loop goes on with the next bill.
				sb.append(String.format(ResManager.loadKDString("续存单部分续存单号[%1$s]生成收益单失败:%2$s。", "HistoryDepositCreateRevenueService_4", "tmc-fbp-business",new Object[]{}),redeposit.getString("billno"),e.getMessage()));
			}
		}
		sb.append(String.format(ResManager.loadKDString("续存单部分成功补充生成收益单共[%d]笔。", "HistoryDepositCreateRevenueService_5", "tmc-fbp-business",new Object[]{}),i));
		result.setResult(sb.toString());
	}
	
	/**
	 * 处理解活部分
	 */
	private void dealReleaseBillPart(SyncDataResult result) {
		StringBuilder sb = new StringBuilder(result.getResult());
		QFilter qFilter = new QFilter("billstatus", "!=", BillStatusEnum.SAVE.getValue());
		qFilter.and(new QFilter("isrevenue", "=", Boolean.TRUE));
		// A value above 0 ensures there is a deposit id to push from. An unset reference would be
		// 0.
		qFilter.and(new QFilter("finbillno", ">", 0L));
		qFilter.and(new QFilter("investvarieties", ">", 0L));
		qFilter.and(new QFilter("finorginfo", ">", 0L));
		// Excludes release bills whose trade channel is empty or a single space.
		qFilter.and(QFilter.of("tradechannel !='' and tradechannel !=' '"));
		
		//按存单、解活日期排序
		DynamicObjectCollection oriReleaseCols = QueryServiceHelper.query("cim_release",
				"id,billno,finbillno,investvarieties.investtype investtype,billstatus,tradechannel,bebankstatus,redeemdate,finorginfo", new QFilter[] { qFilter },
				"finbillno,redeemdate");
		if(EmptyUtil.isEmpty(oriReleaseCols)) {
			sb.append(ResManager.loadKDString("解活单部分历史数据无需升级。", "HistoryDepositCreateRevenueService_6", "tmc-fbp-business",new Object[]{}));
			result.setResult(sb.toString());
			return;
		}
		List<Long> releaseIds = oriReleaseCols.stream().map(r->r.getLong("id")).collect(Collectors.toList());
		//查询已生成的收益单
		QFilter revenueFilter = new QFilter("srcreleaseid", "in", releaseIds);
        // Existing revenues are matched by srcreleaseid in cim_dptrevenue only.
        DynamicObjectCollection revenueCols = QueryServiceHelper.query("cim_dptrevenue", "id,srcreleaseid", new QFilter[]{revenueFilter});
        List<Long> revenuedReleaseIds = revenueCols.stream().map(r->r.getLong("srcreleaseid")).collect(Collectors.toList());
        //过滤掉已经生成收益单的解活单
        List<DynamicObject> filterdReleaseBills = oriReleaseCols.stream().filter(r-> !revenuedReleaseIds.contains(r.getLong("id"))).collect(Collectors.toList());
        if(EmptyUtil.isEmpty(filterdReleaseBills)) {
        	sb.append(ResManager.loadKDString("解活单部分历史数据已全部升级。", "HistoryDepositCreateRevenueService_7", "tmc-fbp-business",new Object[]{}));
			result.setResult(sb.toString());
			return;
        }
        //记录推生成收益单笔数
        int i = 0;
        for(DynamicObject releaseBill:filterdReleaseBills) {
        	// The push runs on the deposit, not on the release. The release id travels in the
        	// option as srcreleaseid so the revenue can be found again afterwards.
        	long depositId = releaseBill.getLong("finbillno");
        	
        	OperateOption option = OperateOption.create();
        	option.setVariableValue("const_operate_var", "fromRelease");
        	option.setVariableValue("srcreleaseid", String.valueOf(releaseBill.getLong("id")));
        	option.setVariableValue("revenuesort", "redeem_revenue");
        	option.setVariableValue("bizdate", DateUtils.formatString(releaseBill.getDate("redeemdate"),"yyyy-MM-dd"));
        	option.setVariableValue("ishistorybuild", "1");
        	
        	String upstreamEntity = getUpstreamEntity(releaseBill);
        	if(EmptyUtil.isEmpty(upstreamEntity)) {
        		sb.append(String.format(ResManager.loadKDString("解活单部分单号[%s]生成收益单失败,疑是脏数据，请检查。", "HistoryDepositCreateRevenueService_8", "tmc-fbp-business",new Object[]{}),releaseBill.getString("billno")));
        		continue;
        	}
        	try {
        		//执行下推操作生成收益单
        		TmcOperateServiceHelper.execOperate("push2revenue", upstreamEntity, new Object[] {depositId},
        				option);
        		//建立上下游关联关系
        		bindBotpRelation(releaseBill);
        		String billStatus = releaseBill.getString("billstatus");
        		String tradeChannel = releaseBill.getString("tradechannel");
        		String beBankStatus = releaseBill.getString("bebankstatus");
        		// 线下已审核，或线上已审核且银行状态为TS的解活单，审核生成的收益单
				if(("offline".equals(tradeChannel) && "C".equals(billStatus))||
					("online".equals(tradeChannel) && "C".equals(billStatus) && "TS".equals(beBankStatus))){
        			String revenueEntity = upstreamEntity.startsWith("cim_") ? "cim_dptrevenue":"ifm_dptrevenue";
        			//审核收益单
        			List<Object> revenueIds = QueryServiceHelper.queryPrimaryKeys(revenueEntity, new QFilter[] {new QFilter("srcreleaseid", "=", releaseBill.getLong("id"))}, "", -1);
        			// Release audits pass fromReleaseAudit instead of const_operate_var.
        			option = OperateOption.create();
        			option.setVariableValue("fromReleaseAudit", "true");
        			TmcOperateServiceHelper.execOperate("audit", revenueEntity, revenueIds.toArray(), option);
        		}
        		i++;
        	} catch (Exception e) {
        		sb.append(String.format(ResManager.loadKDString("解活单部分单号[%1$s]生成收益单失败：%2$s。", "HistoryDepositCreateRevenueService_9", "tmc-fbp-business",new Object[]{}),releaseBill.getString("billno"),e.getMessage()));
			}
        }
        sb.append(String.format(ResManager.loadKDString("解活单部分成功补充生成收益单共[%d]笔。", "HistoryDepositCreateRevenueService_10", "tmc-fbp-business",new Object[]{}),i));
		result.setResult(sb.toString());
	}

    /**
     * Also used for redeposits. The bill needs finorginfo and the investtype alias from the query.
     * A clearing house maps to ifm_* deposit entities and any other type to cim_*. Notice deposits
     * get the notice variant. Returns an empty string when the fin org or its type is missing.
     */
    private String getUpstreamEntity(DynamicObject releaseBill ) {
        String upstreamEntity = "";
        //判断交易机构类型
        DynamicObject finOrgInfo = TmcDataServiceHelper.loadSingleFromCache(releaseBill.getLong("finorginfo"), "bd_finorginfo");
        if(EmptyUtil.isEmpty(finOrgInfo)) {
			return upstreamEntity;
		}
        DynamicObject finorgType = finOrgInfo.getDynamicObject("finorgtype");
        if(EmptyUtil.isEmpty(finorgType)) {
        	return upstreamEntity;
        }
        boolean isSettleCenter = FinOrgTypeEnum.CLEARINGHOUSE.getValue().equals(finorgType.getString("type"));
        if(isSettleCenter) {
        	// 判断存放形式:通知存款、定期存款
            String investType = releaseBill.getString("investtype");
        	if(InvestTypeEnum.isNotice(investType)) {
        		upstreamEntity = "ifm_notice_deposit";
        	}else {
        		upstreamEntity = "ifm_deposit";
        	}
    	}else {
    		// 判断存放形式:通知存款、定期存款
            String investType = releaseBill.getString("investtype");
        	if(InvestTypeEnum.isNotice(investType)) {
        		upstreamEntity = "cim_noticedeposit";
        	}else {
        		upstreamEntity = "cim_deposit";
        	}
    	}
        return upstreamEntity;
    }
    
    /**
     * Same decision as getUpstreamEntity, but it returns the release entity that serves as the
     * source side of the BOTP link.
     */
    private String getReleaseUpstreamEntity(DynamicObject releaseBill ) {
        String upstreamEntity = "";
        //判断交易机构类型
        DynamicObject finOrgInfo = TmcDataServiceHelper.loadSingleFromCache(releaseBill.getLong("finorginfo"), "bd_finorginfo");
        if(EmptyUtil.isEmpty(finOrgInfo)) {
			return upstreamEntity;
		}
        DynamicObject finorgType = finOrgInfo.getDynamicObject("finorgtype");
        if(EmptyUtil.isEmpty(finorgType)) {
        	return upstreamEntity;
        }
        boolean isSettleCenter = FinOrgTypeEnum.CLEARINGHOUSE.getValue().equals(finorgType.getString("type"));
        if(isSettleCenter) {
        	// 判断存放形式:通知存款、定期存款
        	String investType = releaseBill.getString("investtype");
        	if(InvestTypeEnum.isNotice(investType)) {
        		upstreamEntity = "ifm_notice_release";
        	}else {
        		upstreamEntity = "ifm_release";
        	}
    	}else {
    		// 判断存放形式:通知存款、定期存款
    		String investType = releaseBill.getString("investtype");
        	if(InvestTypeEnum.isNotice(investType)) {
        		upstreamEntity = "cim_noticerelease";
        	}else {
        		upstreamEntity = "cim_release";
        	}
    	}
        return upstreamEntity;
    }
    
    /**
     * 建立生成收益单与解活单的botp关联关系
     */
    private void bindBotpRelation(DynamicObject release) {
    	//查询解活单生成的收益单
    	long releaseId = release.getLong("id");
    	QFilter qFilter = new QFilter("srcreleaseid", "=", releaseId);
		qFilter.and(new QFilter("revenuesort", "=", "redeem_revenue"));
		// Only cim_dptrevenue is searched here, even when the link target below is ifm_dptrevenue.
		List<Object> revenueIds = QueryServiceHelper.queryPrimaryKeys("cim_dptrevenue", new QFilter[] { qFilter }, "", -1);
		if(EmptyUtil.isEmpty(revenueIds)) {
			return;
		}
		String upstreamEntity = getReleaseUpstreamEntity(release);
		if(EmptyUtil.isEmpty(upstreamEntity)) {
			return;
		}
		String revenueEntity = upstreamEntity.startsWith("cim_") ? "cim_dptrevenue":"ifm_dptrevenue";
		// When several revenues match, only the first id returned is linked.
		TmcBotpHelper.saveRelation(upstreamEntity, releaseId, revenueEntity, (Long) revenueIds.get(0));
    }
    
    private List<Object> getClearHouseIds() {
        // 结算中心机构ID
        QFilter qFilter = new QFilter("finorgtype.type", "=", FinOrgTypeEnum.CLEARINGHOUSE.getValue());
        List<Object> finOrgInfoIds = QueryServiceHelper.queryPrimaryKeys("bd_finorginfo", new QFilter[]{qFilter}, "", -1);
        return finOrgInfoIds;
    }
}
