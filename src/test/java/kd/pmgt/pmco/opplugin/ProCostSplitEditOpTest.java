/*
 * Tests the project cost split bill against a two-level budget tree. Submit copies the header org
 * and project onto the rows and adds each budget-updating row's cost to the occupied amount of its
 * item and of its parent. Audit puts the cost into procostamt, and unaudit and unsubmit give it
 * back. An over-budget submit is refused under control-and-occupy and only warned under another
 * mode. Unaudit is refused when a later bill cites the same source. Stored amounts are read back
 * with assertStored, and later bills are written into tables with SQL.
 */
package kd.pmgt.pmco.opplugin;

import static kd.pmgt.pmco.opplugin.TestData.amt;
import static kd.pmgt.pmco.opplugin.TestData.assertRefused;
import static kd.pmgt.pmco.opplugin.TestData.assertMessages;
import static kd.pmgt.pmco.opplugin.TestData.assertStored;
import static kd.pmgt.pmco.opplugin.TestData.assertSuccess;
import static kd.pmgt.pmco.opplugin.TestData.newId;
import static kd.pmgt.pmco.opplugin.TestData.obj;
import static kd.pmgt.pmco.opplugin.TestData.row;
import static kd.pmgt.pmco.opplugin.TestData.saved;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.sql.Timestamp;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmgt.pmbs.common.enums.BudgetCtlModeEnum;

class ProCostSplitEditOpTest {

    private static final String ENTITY = "pmco_procostsplit";
    /**
     * The mode under which exceeding a budget refuses the submit.
     */
    private static final String CONTROL = BudgetCtlModeEnum.CONTROLANDOCCUPY.getValue();

    private DynamicObject org;
    private DynamicObject project;
    /**
     * Kept so that one test can switch the project's mode.
     */
    private DynamicObject approval;
    private DynamicObject parent;
    private DynamicObject leaf;

    @BeforeEach
    void seed() {
        org = saved("bos_org", "name", "组织一");
        project = saved("bd_project", "name", "项目一");
        approval = saved("pmas_pro_approval", "pro", project, "budgetcontrolmode", CONTROL);
        // Parent P is a root with parent 0 and a budget of 1000. Leaf L sits under it with 600.
        parent = budget("P", 0L, 1000);
        leaf = budget("L", parent.getPkValue(), 600);
    }

    private static DynamicObject budget(String name, Object parentId, long budgetAmount) {
        return saved("pmas_projectbudget", "name", name, "parent", parentId, "budgetamount", amt(budgetAmount));
    }

    /**
     * 单项目单据，每行需要更新预算
     */
    private DynamicObject bill(DynamicObject budget, long costAmt) {
        // The fixed bill number CBFT-1 and the creation time on 2026-01-01 are what the unaudit
        // messages and later bills refer to.
        DynamicObject bill = obj(ENTITY, "billno", "CBFT-1", "org", org, "project", project,
                "createtime", Timestamp.valueOf("2026-01-01 10:00:00"));
        row(bill, "procostsplitentry", "budgetitem", budget, "costamt", amt(costAmt), "needupdatebudget", true);
        return bill;
    }

    @Test
    void submitTakesHeaderOrgAndProjectAndOccupiesBudgetTree() {
        DynamicObject leaf2 = budget("L2", parent.getPkValue(), 300);
        DynamicObject bill = bill(leaf, 400);
        row(bill, "procostsplitentry", "budgetitem", leaf2, "costamt", amt(100), "needupdatebudget", true);
        // This row is flagged not to update the budget, so its 50 is left out and L occupies 400,
        // not 450.
        row(bill, "procostsplitentry", "budgetitem", leaf, "costamt", amt(50), "needupdatebudget", false);

        assertSuccess(TestData.run("submit", ENTITY, bill));
        // Every row must hold the very same org and project objects as the header.
        for (DynamicObject entry : bill.getDynamicObjectCollection("procostsplitentry")) {
            assertSame(org, entry.getDynamicObject("entryorg"));
            assertSame(project, entry.getDynamicObject("entryproject"));
        }
        assertStored(400, leaf, "occupyamt");
        assertStored(100, leaf2, "occupyamt");
        // The parent occupies the sum of its children: 400 + 100 = 500.
        assertStored(500, parent, "occupyamt");
    }

    @Test
    void submitRequiresProjectAndEntryFields() {
        DynamicObject single = bill(leaf, 0);
        // Without a project, two messages come back, and a cost amount of zero counts as not
        // filled.
        single.set("project", null);
        assertRefused(TestData.run("submit", ENTITY, single),
                "请填写“项目”。", "请填写“项目综合成本分摊明细”，第1行：“成本金额”。");

        // With multi-project enabled, org and project become required on each row, and the header
        // project does not fill them.
        DynamicObject multi = obj(ENTITY, "enablemultipro", true, "project", project);
        row(multi, "procostsplitentry", "costamt", amt(0));
        assertRefused(TestData.run("submit", ENTITY, multi),
                "请填写“项目综合成本分摊明细”，第1行：“组织”“项目”“成本金额”。");
    }

    @Test
    void submitOverBudgetIsErrorUnderControlAndWarningOtherwise() {
        // The first bill occupies 400 of L's 600. Another 300 would reach 700, so it is refused
        // and the occupation stays at 400.
        assertSuccess(TestData.run("submit", ENTITY, bill(leaf, 400)));
        DynamicObject second = bill(leaf, 300);
        assertRefused(TestData.run("submit", ENTITY, second), "预算项“L”的累计金额已经超出控制限额。");
        assertStored(400, leaf, "occupyamt");

        // Under another mode the same overrun only warns: the submit succeeds, the occupation
        // rises to 700, and the message shows both amounts with two decimals.
        approval.set("budgetcontrolmode", "control");
        SaveServiceHelper.update(new DynamicObject[]{approval});
        OperationResult warned = TestData.run("submit", ENTITY, second);
        assertSuccess(warned);
        assertMessages(warned, "预算项“L”的累计金额已经达到700.00，预算金额是600.00。");
        assertStored(700, leaf, "occupyamt");

        // 多项目：按分录的项目控制；上级超出时报上级
        DynamicObject project2 = saved("bd_project", "name", "项目二");
        saved("pmas_pro_approval", "pro", project2, "budgetcontrolmode", CONTROL);
        // L2 allows 1000, but P already has 400 + 300 = 700 occupied, so another 400 makes 1100
        // against P's 1000. Project two is under control, so the submit is refused.
        DynamicObject leaf2 = budget("L2", parent.getPkValue(), 1000);
        DynamicObject multi = obj(ENTITY, "enablemultipro", true, "project", project);
        row(multi, "procostsplitentry", "entryorg", org, "entryproject", project2, "budgetitem", leaf2,
                "costamt", amt(400), "needupdatebudget", true);
        assertRefused(TestData.run("submit", ENTITY, multi), "预算项“L2”的上级预算项“P”的累计金额已经超出控制限额。");
    }

    @Test
    void auditMovesCostAndUnauditOrUnsubmitGiveBack() {
        DynamicObject bill = bill(leaf, 400);
        assertSuccess(TestData.run("submit", ENTITY, bill));
        assertSuccess(TestData.run("audit", ENTITY, bill));
        // After audit, the 400 shows as project cost on both levels, while P still holds 400
        // occupied.
        assertStored(400, leaf, "procostamt");
        assertStored(400, parent, "procostamt");
        assertStored(400, parent, "occupyamt");

        assertSuccess(TestData.run("unaudit", ENTITY, bill));
        // Unaudit returns cost and occupation to zero.
        assertStored(0, leaf, "procostamt");
        assertStored(0, parent, "procostamt");
        assertStored(0, parent, "occupyamt");

        assertSuccess(TestData.run("submit", ENTITY, bill));
        assertSuccess(TestData.run("unsubmit", ENTITY, bill));
        // Resubmitting and then unsubmitting clears the occupation on both levels again.
        assertStored(0, leaf, "occupyamt");
        assertStored(0, parent, "occupyamt");
    }

    @Test
    void unauditRefusedWhenLaterBillUsesSameSource() {
        DynamicObject bill = bill(leaf, 100);
        long source = newId();
        // Links a new source id to this bill's key in t_pmas_bugetperformentry, and LATER-1 then
        // cites that id.
        DB.execute(new DBRoute("pmgt"), "insert into t_pmas_bugetperformentry values (" + source + ", "
                + bill.getPkValue() + ")");
        laterBill("LATER-1", source);
        assertRefused(TestData.run("unaudit", ENTITY, bill), "费用来源明细“CBFT-1”已被【LATER-1】引用，无法反审核。");

        // 不更新预算的分录：按费用来源明细检查
        DynamicObject noBudget = obj(ENTITY, "billno", "CBFT-2", "createtime", Timestamp.valueOf("2026-01-01 10:00:00"));
        // A row that does not update the budget is checked by the sourceid of its costsourceentity
        // rows, and the message names its sourcenumber FY-1.
        DynamicObject entry = row(noBudget, "procostsplitentry", "needupdatebudget", false);
        long source2 = newId();
        row(entry, "costsourceentity", "sourceid", source2, "sourcenumber", "FY-1");
        laterBill("LATER-2", source2);
        assertRefused(TestData.run("unaudit", ENTITY, noBudget), "费用来源明细“FY-1”已被【LATER-2】引用，无法反审核。");
    }

    /**
     * Writes a bill, its entry and a sub-entry carrying the source id straight into three tables.
     * The timestamp on 2026-02-01 is later than the 2026-01-01 creation time of the bills under
     * test.
     */
    private static void laterBill(String billNo, long sourceId) {
        long billId = newId();
        long entryId = newId();
        DBRoute route = new DBRoute("pmgt");
        DB.execute(route, "insert into t_pmco_procostsplit values (" + billId + ", '" + billNo
                + "', TIMESTAMP '2026-02-01 00:00:00')");
        DB.execute(route, "insert into t_pmco_procostsplitentry values (" + entryId + ", " + billId + ")");
        DB.execute(route, "insert into t_pmco_costsplitsubentry values (" + entryId + ", " + sourceId + ")");
    }
}
