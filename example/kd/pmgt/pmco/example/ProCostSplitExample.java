/*
 * 示例：扮演平台一方，准备项目、项目立项及两级项目预算，通过 OperationServiceHelper.executeOperate
 * 提交、审核一张两行的项目综合成本分摊单，打印结果与各预算项的占用、成本金额；再提交一张超预算的单据。
 */
package kd.pmgt.pmco.example;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmgt.pmbs.common.enums.BudgetCtlModeEnum;

public class ProCostSplitExample {

    /**
     * Budget ids, reused by run to reload each item after every operation, so the printout shows
     * stored amounts.
     */
    private static final long[] BUDGET_IDS = {10L, 11L, 12L};

    public static void main(String[] args) {
        DynamicObject org = create("bos_org", 1L, "示例公司");
        DynamicObject project = create("bd_project", 2L, "示例项目");
        DynamicObject approval = create("pmas_pro_approval", 3L, "示例项目立项");
        approval.set("pro", project);
        approval.set("budgetcontrolmode", BudgetCtlModeEnum.CONTROLANDOCCUPY.getValue());
        // Parent 0 marks the top: the helper's path walk stops at id 0, so 建安工程 is the ancestor of
        // both items below.
        DynamicObject total = budget(BUDGET_IDS[0], "建安工程", 0L, 1000);
        DynamicObject civil = budget(BUDGET_IDS[1], "土建", BUDGET_IDS[0], 600);
        DynamicObject install = budget(BUDGET_IDS[2], "安装", BUDGET_IDS[0], 300);
        // Saved first so that lookups by id, and the approval lookup by project, find these
        // records during the operations.
        SaveServiceHelper.update(new DynamicObject[]{org, project, approval, total, civil, install});

        DynamicObject bill = costSplit(100L, "CBFT-001", org, project);
        addEntry(bill, civil, 400);
        addEntry(bill, install, 200);
        // Under the helper's rules, this submit adds 400 to 土建, 200 to 安装 and 600 to 建安工程, within
        // 600, 300 and 1000.
        run("submit", bill);
        run("audit", bill);

        DynamicObject overBill = costSplit(101L, "CBFT-002", org, project);
        addEntry(overBill, civil, 300);
        // 土建 would reach 400 + 300 = 700 > 600 while 建安工程 reaches 900 ≤ 1000, so 土建 is the nearest
        // item over budget. The approval's control-and-occupy mode makes that an error rather than
        // a reminder.
        run("submit", overBill);
    }

    /**
     * Runs one operation on a single-bill array and prints the bill number, the outcome and the
     * joined messages. It then prints each budget's amount, occupied amount and cost amount.
     */
    private static void run(String operationKey, DynamicObject bill) {
        OperationResult result = OperationServiceHelper.executeOperate(operationKey, "pmco_procostsplit",
                new DynamicObject[]{bill});
        System.out.printf("%s %s：%s %s%n", bill.getString("billno"), operationKey,
                result.isSuccess() ? "成功" : "失败", String.join(" ", result.getMessages()).trim());
        for (long budgetId : BUDGET_IDS) {
            DynamicObject budget = BusinessDataServiceHelper.loadSingle(budgetId, "pmas_projectbudget");
            System.out.printf("    预算项 %s：预算 %s，占用 %s，成本 %s%n", budget.getString("name"),
                    budget.getBigDecimal("budgetamount"), budget.getBigDecimal("occupyamt"),
                    budget.getBigDecimal("procostamt"));
        }
    }

    private static DynamicObject create(String entityName, long id, String name) {
        DynamicObject dataEntity = BusinessDataServiceHelper.newDynamicObject(entityName);
        dataEntity.set("id", id);
        dataEntity.set("name", name);
        return dataEntity;
    }

    private static DynamicObject budget(long id, String name, long parentId, int budgetAmount) {
        DynamicObject budget = create("pmas_projectbudget", id, name);
        budget.set("parent", parentId);
        budget.set("budgetamount", BigDecimal.valueOf(budgetAmount));
        return budget;
    }

    private static DynamicObject costSplit(long id, String billNo, DynamicObject org, DynamicObject project) {
        DynamicObject bill = create("pmco_procostsplit", id, billNo);
        bill.set("billno", billNo);
        bill.set("org", org);
        bill.set("project", project);
        return bill;
    }

    private static void addEntry(DynamicObject bill, DynamicObject budget, int costAmt) {
        DynamicObject entry = bill.getDynamicObjectCollection("procostsplitentry").addNew();
        entry.set("budgetitem", budget);
        entry.set("costamt", BigDecimal.valueOf(costAmt));
        // Without this flag the helper's entry filter skips the line and budgets stay untouched.
        entry.set("needupdatebudget", true);
    }
}
