/*
 * Finds a project's approval record by its pro field and wraps BgControlService's request, return
 * and close calls for one bill. Each call logs the message and passes the bill's entity name,
 * primary key and registering operation to the service. It then logs the reply, and handleAnswer
 * throws a KDBizException with the reply's message when success is not Boolean true. That check
 * always applies to return and close, but to request only when needThrow is set.
 */
package kd.pmgt.pmbs.servicehelper;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.service.BgControlService;

/**
 * @description 项目预算控制：项目立项的控制模式，及调用企业绩效云预算控制服务
 */
public class BudgetCtrlHelper {

    private static final Log logger = LogFactory.getLog(BudgetCtrlHelper.class);

    public static DynamicObject getProjectApproval(DynamicObject project) {
        return BusinessDataServiceHelper.loadSingle("pmas_pro_approval",
                new QFilter[]{new QFilter("pro", "=", project.getPkValue())});
    }

    /**
     * @param needThrow 被拒绝时是否抛出异常
     */
    public static void requestBudget(DynamicObject bill, String entityName, String registerOp, boolean needThrow, String msg) {
        logger.info(msg);
        handleAnswer(BgControlService.requestBudget(entityName, bill.getPkValue(), registerOp), needThrow, msg);
    }

    public static void returnBudget(DynamicObject bill, String entityName, String registerOp, String msg) {
        logger.info(msg);
        handleAnswer(BgControlService.returnBudget(entityName, bill.getPkValue(), registerOp), true, msg);
    }

    public static void closeBudget(DynamicObject bill, String entityName, String registerOp, String msg) {
        logger.info(msg);
        handleAnswer(BgControlService.closeBudget(entityName, bill.getPkValue(), registerOp), true, msg);
    }

    private static void handleAnswer(Map<String, Object> answer, boolean needThrow, String msg) {
        logger.info(msg + answer);
        // A missing or non-Boolean success also counts as refusal, and a missing message becomes
        // the text "null".
        if (needThrow && !Boolean.TRUE.equals(answer.get("success"))) {
            throw new KDBizException(String.valueOf(answer.get("message")));
        }
    }
}
