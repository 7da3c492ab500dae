/*
 * Keeps project budget items' occupied amounts in step with cost split bills and checks them on
 * submit. Each entry's cost counts against its own item and every ancestor reached through parent
 * ids, via budgetEntries, sumByBudget and budgetPath. These share one id-to-budget map that caches
 * each loaded item. updateProBudget applies the totals and saves. validateBudget compares occupied
 * plus new totals with each budget and reports, per entry, the nearest item exceeded, graded by
 * the project approval's control mode.
 */
package kd.pmgt.pmco.business.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmgt.pmbs.common.enums.BudgetCtlModeEnum;
import kd.pmgt.pmbs.common.utils.budget.BudgetValidateInfo;
import kd.pmgt.pmbs.servicehelper.BudgetCtrlHelper;

/**
 * @description 项目综合成本分摊-项目预算占用与控制
 */
public class ProCostSplitBudgetHelper {

    private static final String PROJECT_BUDGET = "pmas_projectbudget";

    /**
     * @param bill 成本分摊单据
     * @param operationKey 操作
     * @description 回写预算项及其上级的占用金额：提交加上，撤销提交、反审核扣回
     */
    public static void updateProBudget(DynamicObject bill, String operationKey) {
        // Submit adds the bill's totals, while unsubmit and unaudit take them back; any other
        // operation returns without loading or saving. E.g. unsubmitting 400 on 土建 lowers 土建 and
        // its parent by 400 each.
        BigDecimal sign;
        if ("submit".equals(operationKey)) {
            sign = BigDecimal.ONE;
        } else if ("unsubmit".equals(operationKey) || "unaudit".equals(operationKey)) {
            sign = BigDecimal.ONE.negate();
        } else {
            return;
        }
        // Filled by sumByBudget, so the objects changed below are the ones saved, each once
        // however many entries touch it.
        Map<Long, DynamicObject> budgets = new HashMap<>(16);
        sumByBudget(budgetEntries(bill), budgets).forEach((budgetId, amt) -> {
            DynamicObject budget = budgets.get(budgetId);
            budget.set("occupyamt", budget.getBigDecimal("occupyamt").add(amt.multiply(sign)));
        });
        SaveServiceHelper.update(budgets.values().toArray(new DynamicObject[0]));
    }

    /**
     * @description 提交时校验本单据是否使预算项或其上级的累计占用超出预算金额；
     * 项目控制模式为“控制并占用”时超出为错误，否则为提醒
     */
    public static BudgetValidateInfo validateBudget(ExtendedDataEntity dataEntity, String operateKey) {
        // Callers get null for any operation but submit and must test for it.
        if (!"submit".equals(operateKey)) {
            return null;
        }
        DynamicObject bill = dataEntity.getDataEntity();
        List<DynamicObject> entries = budgetEntries(bill);
        Map<Long, DynamicObject> budgets = new HashMap<>(16);
        Set<Long> overBudgetIds = new HashSet<>(16);
        sumByBudget(entries, budgets).forEach((budgetId, amt) -> {
            DynamicObject budget = budgets.get(budgetId);
            // Only strictly greater fails, so reaching the budget exactly passes. Example: 400
            // already occupied plus 300 here gives 700 > 600, which marks the item, while 900
            // against 1000 does not.
            BigDecimal occupyAmt = budget.getBigDecimal("occupyamt").add(amt);
            if (occupyAmt.compareTo(budget.getBigDecimal("budgetamount")) > 0) {
                // 累计金额写在读出的副本上，供提示使用
                budget.set("occupyamt", occupyAmt);
                overBudgetIds.add(budgetId);
            }
        });
        BudgetValidateInfo validateInfo = new BudgetValidateInfo();
        boolean enableMultiPro = bill.getBoolean("enablemultipro");
        for (DynamicObject entry : entries) {
            List<DynamicObject> path = budgetPath(entry.getDynamicObject("budgetitem").getPkValue(), budgets);
            // 由近及远，取第一个超出的预算项
            path.stream().filter(budget -> overBudgetIds.contains(budget.getLong("id"))).findFirst()
                    .ifPresent(overBudget -> {
                        // Keyed by the entry's own item; the shared cache gives one object per id,
                        // so entries on the same item share a key.
                        validateInfo.getResultMap().put(path.get(0), overBudget);
                        DynamicObject project = enableMultiPro ? entry.getDynamicObject("entryproject")
                                : bill.getDynamicObject("project");
                        // One controlled entry sets outOfControl for the whole bill, and both
                        // flags can end up set when entries' projects differ.
                        if (isControlAndOccupy(project)) {
                            validateInfo.setOutOfControl(true);
                        } else {
                            validateInfo.setOutOfRemind(true);
                        }
                    });
        }
        return validateInfo;
    }

    /**
     * 需要更新预算且填了预算项的分录
     */
    private static List<DynamicObject> budgetEntries(DynamicObject bill) {
        return bill.getDynamicObjectCollection("procostsplitentry").stream()
                .filter(entry -> entry.getBoolean("needupdatebudget") && entry.getDynamicObject("budgetitem") != null)
                .collect(Collectors.toList());
    }

    /**
     * 本单据在各预算项（含上级）下的成本金额，key 预算项 id；读出的预算项放入 budgets
     */
    private static Map<Long, BigDecimal> sumByBudget(List<DynamicObject> entries, Map<Long, DynamicObject> budgets) {
        Map<Long, BigDecimal> amtMap = new LinkedHashMap<>(16);
        for (DynamicObject entry : entries) {
            for (DynamicObject budget : budgetPath(entry.getDynamicObject("budgetitem").getPkValue(), budgets)) {
                // E.g. 400 on 土建 and 200 on 安装, both under 建安工程, give 土建 400, 安装 200 and 建安工程 600.
                // costamt must not be null, since Map.merge rejects a null value.
                amtMap.merge(budget.getLong("id"), entry.getBigDecimal("costamt"), BigDecimal::add);
            }
        }
        return amtMap;
    }

    /**
     * 预算项及其各级上级，由近及远
     */
    private static List<DynamicObject> budgetPath(Object budgetId, Map<Long, DynamicObject> budgets) {
        List<DynamicObject> path = new ArrayList<>();
        long id = Long.parseLong(budgetId.toString());
        // Id 0 ends the walk at the top, and an id that loads nothing ends it early, so a path can
        // be short or empty. The parent chain must not loop, or cached items repeat forever.
        while (id != 0) {
            DynamicObject budget = budgets.computeIfAbsent(id,
                    key -> BusinessDataServiceHelper.loadSingle(key, PROJECT_BUDGET));
            if (budget == null) {
                break;
            }
            path.add(budget);
            id = budget.getLong("parent");
        }
        return path;
    }

    private static boolean isControlAndOccupy(DynamicObject project) {
        // No project or no approval counts as uncontrolled, so any excess is only a reminder.
        DynamicObject approval = project == null ? null : BudgetCtrlHelper.getProjectApproval(project);
        return approval != null && BudgetCtlModeEnum.CONTROLANDOCCUPY.getValue()
                .equals(approval.getString("budgetcontrolmode"));
    }
}
