/*
 * Tests the project outlay budget adjustment bill on two points. The first is which operations
 * register with BgControlService, depending on the budget control mode of the project approval or
 * of the valid audited outlay budget. The second is which detail checks refuse a submit. seed
 * saves a fresh org, project and two budget items before each test. approval, bill and validBill
 * all read the current project field, so reassigning it redirects later calls. assertLedger
 * compares the ordered list of register operations that BgControlService reports for the bill's
 * key.
 */
package kd.pmgt.pmco.opplugin;

import static kd.pmgt.pmco.opplugin.TestData.amt;
import static kd.pmgt.pmco.opplugin.TestData.assertRefused;
import static kd.pmgt.pmco.opplugin.TestData.assertSuccess;
import static kd.pmgt.pmco.opplugin.TestData.obj;
import static kd.pmgt.pmco.opplugin.TestData.row;
import static kd.pmgt.pmco.opplugin.TestData.saved;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Timestamp;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.service.BgControlService;
import kd.pmgt.pmbs.common.enums.BudgetCtlModeEnum;

class OutBudgetAdjustOpTest {

    private static final String ENTITY = "pmco_outbudgetadjust";
    private static final Timestamp PERIOD = Timestamp.valueOf("2026-01-01 00:00:00");

    private DynamicObject org;
    private DynamicObject project;
    private DynamicObject item;
    private DynamicObject item2;

    @BeforeEach
    void seed() {
        org = saved("bos_org", "name", "组织一");
        project = saved("bd_project", "name", "项目一");
        item = saved("pmas_budgetitem", "name", "材料费");
        item2 = saved("pmas_budgetitem", "name", "人工费");
    }

    /**
     * Saves an approval for whatever project is current at the time of the call.
     */
    private DynamicObject approval(String budgetControlMode) {
        return saved("pmas_pro_approval", "pro", project, "budgetcontrolmode", budgetControlMode);
    }

    /**
     * splitType and totalAmount go on the header. In these tests, type "1" bills fail on ratio and
     * total, and type "2" bills fail on per-item balance.
     */
    private DynamicObject bill(String splitType, long totalAmount) {
        return obj(ENTITY, "project", project, "splittype", splitType, "totalamount", amt(totalAmount));
    }

    /**
     * Every row shares org, period and project name, so rows differ only by budget item. Two rows
     * with the same item repeat a dimension.
     */
    private void addRow(DynamicObject bill, DynamicObject budgetItem, long ratio, long currentAmt, long differenceAmt) {
        row(bill, "adjustdetailentry", "undertakeorg", org, "undertakeperiod", PERIOD, "entryproname", "项目一",
                "adjustbudgetitem", budgetItem, "currentratio", amt(ratio), "currentamt", amt(currentAmt),
                "differenceamt", amt(differenceAmt));
    }

    /**
     * Ratios 60 + 40 = 100 and amounts 60 + 40 equal the total of 100, with zero differences, so
     * the bill passes every detail check.
     */
    private DynamicObject validBill() {
        DynamicObject bill = bill("1", 100);
        addRow(bill, item, 60, 60, 0);
        addRow(bill, item2, 40, 40, 0);
        return bill;
    }

    private static void assertLedger(DynamicObject bill, String... registerOps) {
        // List equality checks both count and order. Calling it with no operations asserts that
        // nothing was registered.
        assertEquals(Arrays.asList(registerOps), BgControlService.getRegisterOps(ENTITY, bill.getPkValue()));
    }

    @Test
    void controlAndOccupyModeCallsEpmOnEachOperation() {
        // Under control-and-occupy, each step appends its own register operations: one for submit,
        // two for audit, then one each for unaudit and unsubmit.
        approval(BudgetCtlModeEnum.CONTROLANDOCCUPY.getValue());
        DynamicObject bill = validBill();
        assertSuccess(TestData.run("submit", ENTITY, bill));
        assertLedger(bill, "submitoccupy");
        assertSuccess(TestData.run("audit", ENTITY, bill));
        assertLedger(bill, "submitoccupy", "auditexecute", "auditreturn");
        assertSuccess(TestData.run("unaudit", ENTITY, bill));
        assertSuccess(TestData.run("unsubmit", ENTITY, bill));
        assertLedger(bill, "submitoccupy", "auditexecute", "auditreturn", "unauditoccupy", "unsubmitoccupy");

        // A bill never submitted has no occupation record, so unsubmit is refused and nothing is
        // registered for it.
        DynamicObject unknown = validBill();
        assertRefused(TestData.run("unsubmit", ENTITY, unknown), "没有预算占用记录");
        assertLedger(unknown);
    }

    @Test
    void otherModeCallsNoEpm() {
        // With a mode other than control-and-occupy, no register call is expected on submit or
        // audit.
        approval("control");
        DynamicObject bill = validBill();
        assertSuccess(TestData.run("submit", ENTITY, bill));
        assertSuccess(TestData.run("audit", ENTITY, bill));
        assertLedger(bill);

        // 已有多张审核的支出预算时，按有效的那张的控制模式
        DynamicObject project2 = saved("bd_project", "name", "项目二");
        // From here on, approval and validBill target project two.
        project = project2;
        approval(BudgetCtlModeEnum.CONTROLANDOCCUPY.getValue());
        // The invalid audited budget carries control-and-occupy and the valid one carries control.
        // The empty ledger shows that the valid one decides over both the invalid budget and the
        // approval.
        saved("pmas_outbudget", "project", project2, "billstatus", "C", "isvalid", false,
                "budgetcontrolmode", BudgetCtlModeEnum.CONTROLANDOCCUPY.getValue());
        saved("pmas_outbudget", "project", project2, "billstatus", "C", "isvalid", true, "budgetcontrolmode", "control");
        DynamicObject bill2 = validBill();
        assertSuccess(TestData.run("submit", ENTITY, bill2));
        assertLedger(bill2);
    }

    @Test
    void submitChecksAdjustDetails() {
        approval("control");
        DynamicObject unbalanced = bill("2", 100);
        // Type "2": row one has amount 100 but difference 10, so the amounts for material cost
        // disagree.
        addRow(unbalanced, item, 0, 100, 10);
        addRow(unbalanced, item2, 0, 0, 0);
        assertRefused(TestData.run("submit", ENTITY, unbalanced), "调剂明细分录标准预算项：材料费金额前后不一致。");

        // Ratios sum to 90, not 100. The amounts match the total of 90, so only the ratio check
        // fails.
        DynamicObject ratio = bill("1", 90);
        addRow(ratio, item, 60, 60, 0);
        addRow(ratio, item2, 30, 30, 0);
        assertRefused(TestData.run("submit", ENTITY, ratio), "当前比例累计不等于100%。");

        // Ratios sum to 100, but the amounts 60 + 30 = 90 differ from the total of 100.
        DynamicObject total = bill("1", 100);
        addRow(total, item, 60, 60, 0);
        addRow(total, item2, 40, 30, 0);
        assertRefused(TestData.run("submit", ENTITY, total), "调剂明细分录现金额累计与项目支出总金额不一致，请修改。");

        // Both rows use the same item, so rows 1 and 2 are reported together.
        DynamicObject repeated = bill("1", 100);
        addRow(repeated, item, 50, 50, 0);
        addRow(repeated, item, 50, 50, 0);
        assertRefused(TestData.run("submit", ENTITY, repeated), "第[1, 2]行的维度信息重复，请修改。");

        // An unaudited ("B") adjustment bill already stored for the project blocks submitting
        // another.
        saved(ENTITY, "project", project, "billstatus", "B");
        assertRefused(TestData.run("submit", ENTITY, validBill()), "项目“项目一”存在未审核的项目支出预算调剂单，请完成审核。");
    }
}
