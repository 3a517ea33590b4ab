/*
 * Plays the hosting platform from the command line: it parses name=value arguments, registers the
 * host-side operation and dispatch services, optionally runs a SQL script to seed data, creates
 * the named job class and prints what run returns. run chooses how to call the job by its type.
 * Upgrade tasks and evaluation items are called directly, and validators receive an operate key,
 * an option and data entities before validate. Operation services go through beforeProcess,
 * process, beforeCommit, commit and afterProcess, with rollback hooks when a runtime exception
 * occurs.
 */
package kd.tmc.fbp.example;

import java.nio.file.Paths;
import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.sdk.tmc.tmbrm.extpoint.IEvaluationRefData;
import kd.sdk.tmc.tmbrm.extpoint.bean.RefDataRequest;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.init.ITmcSyncData;

/**
 * 示例：扮演平台的角色，从命令行启动任一作业并打印其结果
 * <p>用法：RunJob &lt;作业类&gt; [名称=值 ...]，sql=&lt;文件&gt; 先在库上执行（输入数据）</p>
 * <ul>
 * <li>升级任务（ITmcSyncData）：调用 syncData()</li>
 * <li>评价数据项（IEvaluationRefData）：key=、finorgs=金融机构[:分支机构|分支机构];...、orgs=组织,...、from=、to=（yyyy-MM-dd）</li>
 * <li>操作服务：entity=、ids=单据id,...、var.名称=操作变量</li>
 * <li>校验器：entity=、ids=、op=save|submit、var.名称=操作选项变量</li>
 * </ul>
 */
public class RunJob {
    /**
     * Packages are tried in this order for a bare class name, and the first one where the class
     * loads wins, so a name present in two packages resolves to the earlier package.
     */
    private static final String[] PACKAGES = {"kd.tmc.fbp.business.opservice.init.", "kd.tmc.fbp.business.opservice.quota.",
            "kd.tmc.fbp.business.opservice.feedetail.", "kd.tmc.fbp.business.validate.guaranteeuse.", "kd.tmc.fbp.example."};

    public static void main(String[] args) throws Exception {
        Map<String, String> params = new LinkedHashMap<>();
        // args[0] is the job class, so parameters start at index 1. An argument without '=' makes
        // indexOf return -1 and substring throw, and a repeated name keeps its last value.
        for (int i = 1; i < args.length; i++) {
            int eq = args[i].indexOf('=');
            params.put(args[i].substring(0, eq), args[i].substring(eq + 1));
        }
        // Registered before the script and the job run, so that operations the job invokes, such
        // as push2revenue, find their handlers.
        registerHostServices();
        if (params.containsKey("sql")) {
            // The path is made absolute and embedded in a runscript statement read as UTF-8, which
            // seeds the input data before the job is created.
            DB.execute(null, "runscript from '" + Paths.get(params.get("sql")).toAbsolutePath() + "' charset 'UTF-8'");
        }
        Object job = newJob(args[0]);
        System.out.println(run(job, params));
    }

    /** 宿主提供别的应用的服务与操作 */
    public static void registerHostServices() {
        OperationServiceHelper.register("push2revenue", new RevenueOperationHandler());
        // 保证金应用（fbd）升级服务的替身：只打印它被调用及其四个参数，返回成功
        DispatchServiceHelper.register("fbd", "SuretyBillUpgradeService", "beforeExecuteSqlWithResult", args -> {
            System.out.println("fbd/SuretyBillUpgradeService.beforeExecuteSqlWithResult" + Arrays.toString(args));
            return Boolean.TRUE;
        });
    }

    private static Object newJob(String name) throws Exception {
        for (String pkg : PACKAGES) {
            try {
                // A name containing a dot is taken as fully qualified, so the same class is tried
                // on every pass; a bare name gets each package prefix in turn. The class needs a
                // no-argument constructor.
                return Class.forName(name.contains(".") ? name : pkg + name).getDeclaredConstructor().newInstance();
            } catch (ClassNotFoundException e) {
                // 继续在下一个包里找
            }
        }
        throw new IllegalArgumentException("找不到作业类：" + name);
    }

    /**
     * Dispatches on job type in a fixed order: sync task, then evaluation item, then validator,
     * then service. A class that implements several of these is handled as the first match, and
     * anything else fails on the cast to AbstractTmcBizOppService.
     */
    public static Object run(Object job, Map<String, String> params) throws Exception {
        if (job instanceof ITmcSyncData) {
            return ((ITmcSyncData) job).syncData();
        }
        if (job instanceof IEvaluationRefData) {
            return ((IEvaluationRefData) job).getDataItemValue(request(params));
        }
        // ids is a comma-separated list of longs, so ids=101,102 loads two bills of the given
        // entity. A missing ids or entity parameter fails here, before any validator or service is
        // touched.
        DynamicObject[] bills = ORM.load(Arrays.stream(params.get("ids").split(",")).map(Long::valueOf).toArray(),
                EntityMetadataCache.getDataEntityType(params.get("entity")));
        Map<String, String> variables = new HashMap<>();
        // Only parameters starting with var. become operation variables, with the prefix cut off:
        // var.revenuesort=x becomes revenuesort=x.
        params.forEach((k, v) -> {
            if (k.startsWith("var.")) {
                variables.put(k.substring(4), v);
            }
        });
        // The wrapped bills go to beforeProcess and to the validator, while process and the later
        // hooks receive the raw array.
        List<ExtendedDataEntity> dataEntities = Arrays.stream(bills).map(ExtendedDataEntity::new).collect(Collectors.toList());
        if (job instanceof AbstractTmcBizOppValidator) {
            AbstractTmcBizOppValidator validator = (AbstractTmcBizOppValidator) job;
            // The operation key defaults to save when op is absent.
            validator.setOperateKey(params.getOrDefault("op", "save"));
            OperateOption option = OperateOption.create();
            option.getVariables().putAll(variables);
            validator.setOption(option);
            validator.setDataEntities(dataEntities.toArray(new ExtendedDataEntity[0]));
            validator.validate();
            return validator.getErrorMessages();
        }
        AbstractTmcBizOppService service = (AbstractTmcBizOppService) job;
        // One result object is shared across the lifecycle: the service writes into it, and the
        // catch branch marks it failed.
        OperationResult result = new OperationResult();
        service.setEntityName(params.get("entity"));
        service.setOperationVariable(variables);
        service.setOperationResult(result);
        // beforeProcess runs before the transaction starts, so an exception thrown there leaves
        // run without calling the rollback hooks.
        service.beforeProcess(dataEntities);
        // 平台在事务中执行 (2)(3)，出错时回滚
        Connection connection = DB.getConnection();
        // Auto-commit is turned off so that process and beforeCommit share one transaction; the
        // finally block turns it back on after either a commit or a rollback.
        connection.setAutoCommit(false);
        try {
            service.process(bills);
            service.beforeCommit(bills);
            connection.commit();
            // afterProcess runs only after the commit has succeeded.
            service.afterProcess(bills);
        } catch (RuntimeException e) {
            // Only runtime exceptions are caught. The order is rollback, then
            // afterProcessRollback, then handlerException, and finally the message is written into
            // the result.
            connection.rollback();
            service.afterProcessRollback(bills);
            service.handlerException(bills);
            result.setSuccess(false);
            result.setMessage(e.getMessage());
        } finally {
            connection.setAutoCommit(true);
        }
        // Called last, on both the success and the failure path, with the final result.
        service.onReturnOperation(result);
        return result;
    }

    /**
     * key defaults to 1; from and to are required and are parsed as yyyy-MM-dd.
     */
    private static RefDataRequest request(Map<String, String> params) throws Exception {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        RefDataRequest request = new RefDataRequest();
        request.setKey(params.getOrDefault("key", "1"));
        request.setFromDate(format.parse(params.get("from")));
        request.setToDate(format.parse(params.get("to")));
        List<Long> finOrgIds = new ArrayList<>();
        Map<Long, Set<Long>> finOrgIdMap = new HashMap<>();
        // Each entry separated by a semicolon is an institution id, optionally followed by a colon
        // and branch ids separated by pipes. For example, finorgs=10:11|12;20 gives finOrgIds [10,
        // 20] and finOrgIdMap {10=[10, 11, 12], 20=[20]}, because each institution is always in
        // its own set.
        for (String finOrg : params.get("finorgs").split(";")) {
            String[] parts = finOrg.split(":");
            Long finOrgId = Long.valueOf(parts[0]);
            Set<Long> all = new HashSet<>();
            all.add(finOrgId);
            if (parts.length > 1) {
                Arrays.stream(parts[1].split("\\|")).map(Long::valueOf).forEach(all::add);
            }
            finOrgIds.add(finOrgId);
            finOrgIdMap.put(finOrgId, all);
        }
        // orgs is required, and every org id goes into extMap under allOrgIds, next to
        // finOrgIdMap.
        List<Long> orgIds = Arrays.stream(params.get("orgs").split(",")).map(Long::valueOf).collect(Collectors.toList());
        Map<String, Object> extMap = new HashMap<>();
        extMap.put("allOrgIds", orgIds);
        extMap.put("finOrgIdMap", finOrgIdMap);
        request.setFinOrgIds(finOrgIds);
        request.setExtMap(extMap);
        return request;
    }
}
