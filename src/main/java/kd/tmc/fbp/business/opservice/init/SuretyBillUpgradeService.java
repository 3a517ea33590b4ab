/*
 * Runs the surety bill type and value upgrade by dispatching a remote business-service call, and
 * reports the outcome in a SyncDataResult with begin and end times. It counts one success when the
 * call returns. Otherwise it stores and logs the exception message.
 */
package kd.tmc.fbp.business.opservice.init;

import java.util.Date;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.tmc.fbp.common.init.ITmcSyncData;
import kd.tmc.fbp.common.init.SyncDataResult;

public class SuretyBillUpgradeService implements ITmcSyncData {

    private static final Log logger = LogFactory.getLog(SuretyBillUpgradeService.class);
    @Override
    public SyncDataResult syncData() {
        SyncDataResult result = new SyncDataResult();
        result.setBeginDate(new Date());
        logger.info("start upgrade suretybill type and value");
        try {
            // The call passes four empty-string arguments, and its return value is not read.
            DispatchServiceHelper.invokeBizService("tmc", "fbd", "SuretyBillUpgradeService", "beforeExecuteSqlWithResult",new Object[]{"","","",""});
            result.setSuccessCount(1);
        }catch (Exception e) {
            result.setResult(e.getMessage());
            logger.info(e.getMessage());
        }
        result.setEndDate(new Date());
        logger.info("end upgrade suretybill type and value");
        return result;
    }
}
