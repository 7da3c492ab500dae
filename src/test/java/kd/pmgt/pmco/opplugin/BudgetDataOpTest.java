/*
 * Tests submit on the budget data initialisation bill and on the budget data relation bill by
 * running real operations through TestData and checking either success or the exact refusal texts.
 * Each test builds a bill in memory and saves the records the checks look up: projects, total and
 * yearly budget controls, and execution records. The tests then check that one run reports every
 * failing row at once.
 */
package kd.pmgt.pmco.opplugin;

import static kd.pmgt.pmco.opplugin.TestData.amt;
import static kd.pmgt.pmco.opplugin.TestData.assertRefused;
import static kd.pmgt.pmco.opplugin.TestData.assertSuccess;
import static kd.pmgt.pmco.opplugin.TestData.newId;
import static kd.pmgt.pmco.opplugin.TestData.obj;
import static kd.pmgt.pmco.opplugin.TestData.row;
import static kd.pmgt.pmco.opplugin.TestData.saved;

import java.sql.Timestamp;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.pmgt.pmbs.common.enums.BudgetControlTargetEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;

class BudgetDataOpTest {

    private static final String INIT = "budget_data_init";
    private static final String REL = "pmco_budgetdatarel";
    /**
     * The date set on every relation row. A yearly control saved for 2025 does not match it, so in
     * R-6 the 2026 budget counts as missing.
     */
    private static final Timestamp YEAR_2026 = Timestamp.valueOf("2026-05-01 00:00:00");

    /**
     * JUnit makes a new instance for each test method, so each test gets its own saved project.
     * Its name appears in the duplicate-entry message.
     */
    private final DynamicObject project = saved("bd_project", "name", "项目一");

    /**
     * 初始化明细行：总预算 100，年度预算 50
     */
    private static void initRow(DynamicObject bill, boolean leaf, long occupyAmt, long useAmt) {
        // Each call appends one tree row. The occupy amount is checked against the total budget
        // and the use amount against the yearly budget, so 100/50 sits exactly at the limits and
        // 101/51 is one over each.
        row(bill, "treeentryentity", "leaf", leaf, "budgetamt", amt(100), "yearbudgetamt", amt(50),
                "entryinitoccupyamt", amt(occupyAmt), "entryinituseamt", amt(useAmt));
    }

    @Test
    void budgetDataInitSubmitChecksLeafRows() {
        DynamicObject bill = obj(INIT, "billno", "BD-1", "project", project);
        initRow(bill, true, 100, 50);
        // Only leaf rows are checked: this non-leaf row's 500/500 exceeds both budgets, yet the
        // submit succeeds.
        initRow(bill, false, 500, 500);
        assertSuccess(TestData.run("submit", INIT, bill));

        // Appended after the two valid rows, so both messages name row 3: 101 is over the total of
        // 100 and 51 is over the yearly 50.
        initRow(bill, true, 101, 51);
        assertRefused(TestData.run("submit", INIT, bill),
                "BD-1单据【预算明细】分录中第 3行的“初始化占用金额”值大于总预算金额，请修改。",
                "BD-1单据【预算明细】分录中第 3行的“初始化使用金额”值大于年度预算金额，请修改。");

        // A bill with no tree rows is refused as empty.
        assertRefused(TestData.run("submit", INIT, obj(INIT, "project", project)), "未有任何预算数据，无效提交。");

        // A checked initialisation bill already stored for the project blocks any new one.
        // assertRefused only checks that this message is among those returned.
        saved(INIT, "project", project, "billstatus", StatusEnum.CHECKED.getValue());
        assertRefused(TestData.run("submit", INIT, obj(INIT, "project", project)),
                "“项目一”项目初始化预算数据已录入，无需重复录入。");
    }

    private static DynamicObject relRow(DynamicObject bill, String billNo, BudgetControlTargetEnum target,
                                        DynamicObject... projects) {
        // entrybillpk gets a fresh id so that an execution record can target this one row by it,
        // as for R-4.
        DynamicObject entry = row(bill, "entryentity", "entrybillno", billNo, "entrybillpk", newId(),
                "controltarget", target.getValue(), "entrydate", YEAR_2026);
        // Projects go into the billprojectlist sub-rows. Passing none leaves the row without any
        // project, as for R-3.
        for (DynamicObject project : projects) {
            row(entry, "billprojectlist", "fbasedataid", project);
        }
        return entry;
    }

    @Test
    void budgetDataRelSubmitChecksBudgetsOfEachProject() {
        // Project one has both a total and a 2026 yearly control, so its rows pass whatever target
        // they carry.
        saved("pmas_totalbudgetctrl", "tproject", project);
        saved("pmas_ybudgetctrl", "yproject", project, "yyear", YEAR_2026);
        DynamicObject bill = obj(REL);
        relRow(bill, "R-1", BudgetControlTargetEnum.BUDGETOCCUPY, project);
        relRow(bill, "R-2", BudgetControlTargetEnum.BUDGETOCCUPYANDUSE, project);
        assertSuccess(TestData.run("submit", REL, bill));

        assertRefused(TestData.run("submit", REL, obj(REL)), "未有任何预算数据，无效提交。");

        DynamicObject project2 = saved("bd_project", "name", "项目二");
        // Project two has only a 2025 yearly control and no total control.
        saved("pmas_ybudgetctrl", "yproject", project2, "yyear", Timestamp.valueOf("2025-05-01 00:00:00"));
        DynamicObject failing = obj(REL);
        relRow(failing, "R-3", BudgetControlTargetEnum.BUDGETOCCUPY);
        DynamicObject initialised = relRow(failing, "R-4", BudgetControlTargetEnum.BUDGETOCCUPY, project);
        // An effective execution record keyed by R-4's business bill id marks that row as already
        // initialised.
        saved("pmas_budgetexerecord", "billid", initialised.getLong("entrybillpk"), "iseffect", true);
        // Occupy needs the total budget (R-5) and use needs the year's budget (R-6).
        // Occupy-and-use needs both, so R-7 yields two messages.
        relRow(failing, "R-5", BudgetControlTargetEnum.BUDGETOCCUPY, project2);
        relRow(failing, "R-6", BudgetControlTargetEnum.BUDGETUSE, project2);
        relRow(failing, "R-7", BudgetControlTargetEnum.BUDGETOCCUPYANDUSE, project2);
        // One submit must report every failing row rather than stopping at the first.
        assertRefused(TestData.run("submit", REL, failing),
                "业务单据编号R-3单据中不包含任何项目信息，无法初始化。",
                "业务单据编号R-4单据已经初始化，不允许重复关联。",
                "业务单据编号R-5单据无法初始化，因为：项目项目二未编制总体预算。",
                "业务单据编号R-6单据无法初始化，因为：项目项目二未编制2026年预算。",
                "业务单据编号R-7单据无法初始化，因为：项目项目二未编制总体预算。",
                "业务单据编号R-7单据无法初始化，因为：项目项目二未编制2026年预算。");
    }
}
