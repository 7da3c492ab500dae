/*
 * 企业绩效云（EPM）预算控制服务的替身（stand-in for EPM's budget control service）：
 * 按实体与单据记下它接受的登记操作；对它没有占用申请的单据，返还与关闭被拒绝。
 */
package kd.epm.eb.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BgControlService {

    private static final Map<String, List<String>> LEDGER = new ConcurrentHashMap<>();

    private static String key(String entityName, Object billId) {
        return entityName + "/" + billId;
    }

    /**
     * 该单据被接受的登记操作，按先后排列
     */
    public static List<String> getRegisterOps(String entityName, Object billId) {
        return Collections.unmodifiableList(LEDGER.getOrDefault(key(entityName, billId), new ArrayList<>()));
    }

    public static Map<String, Object> requestBudget(String entityName, Object billId, String registerOp) {
        LEDGER.computeIfAbsent(key(entityName, billId), key -> new ArrayList<>()).add(registerOp);
        return answer(true, "");
    }

    public static Map<String, Object> returnBudget(String entityName, Object billId, String registerOp) {
        return afterRequest(entityName, billId, registerOp);
    }

    public static Map<String, Object> closeBudget(String entityName, Object billId, String registerOp) {
        return afterRequest(entityName, billId, registerOp);
    }

    private static Map<String, Object> afterRequest(String entityName, Object billId, String registerOp) {
        List<String> registerOps = LEDGER.get(key(entityName, billId));
        if (registerOps == null) {
            return answer(false, "单据" + billId + "没有预算占用记录，无法执行" + registerOp + "。");
        }
        registerOps.add(registerOp);
        return answer(true, "");
    }

    private static Map<String, Object> answer(boolean success, String message) {
        Map<String, Object> answer = new HashMap<>();
        answer.put("success", success);
        answer.put("message", message);
        return answer;
    }
}
