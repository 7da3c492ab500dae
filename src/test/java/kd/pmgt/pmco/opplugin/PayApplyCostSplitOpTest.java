/*
 * Tests submit and unaudit on the payment-application cost collection and split bill. Each bill
 * from bill() has one cost detail for the shared contract HT-1, holding split rows of budget item
 * and cost item. Submit is checked for empty cost items, which depends on the app parameter
 * mustinputcostitem, for repeated pairs, and for another submitted bill of the project. Unaudit is
 * checked against later bills that use the same contract.
 */
package kd.pmgt.pmco.opplugin;

import static kd.pmgt.pmco.opplugin.TestData.assertRefused;
import static kd.pmgt.pmco.opplugin.TestData.assertSuccess;
import static kd.pmgt.pmco.opplugin.TestData.obj;
import static kd.pmgt.pmco.opplugin.TestData.row;
import static kd.pmgt.pmco.opplugin.TestData.saved;

import java.sql.Timestamp;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

class PayApplyCostSplitOpTest {

    private static final String ENTITY = "pmco_payapplycostsplit";

    private DynamicObject project;
    private DynamicObject contract;
    private DynamicObject budget;
    private DynamicObject costItem;

    @BeforeEach
    void seed() {
        project = saved("bd_project", "name", "项目一");
        contract = saved("pmct_outcontract", "billname", "合同一", "billno", "HT-1");
        budget = saved("pmas_projectbudget", "name", "L");
        costItem = saved("pmbs_costitem", "name", "CI");
    }

    @AfterEach
    void resetParameter() {
        // Saving null after each test keeps a false set in one test from carrying over into the
        // next.
        mustInputCostItem(null);
    }

    private static void mustInputCostItem(Boolean value) {
        // Stored for app "pmbs" at the root org. While the value is unset, the tests expect cost
        // items to be required.
        SystemParamServiceHelper.saveAppParameter("pmbs", OrgUnitServiceHelper.getRootOrgId(), "mustinputcostitem", value);
    }

    /**
     * 一个合同的成本归集行，明细为（预算项，成本项）对
     */
    private DynamicObject bill(DynamicObject... budgetAndCostItems) {
        DynamicObject bill = obj(ENTITY, "project", project);
        DynamicObject detail = row(bill, "costdetails", "contract", contract);
        // Arguments are read in pairs: even index for the budget item, odd index for the cost
        // item. The count must therefore be even.
        for (int i = 0; i < budgetAndCostItems.length; i += 2) {
            row(detail, "costsplitdetails", "probudget", budgetAndCostItems[i], "costitem", budgetAndCostItems[i + 1]);
        }
        return bill;
    }

    @Test
    void submitChecksCostItemsAndOtherSubmittedBills() {
        DynamicObject budget2 = saved("pmas_projectbudget", "name", "L2");
        // Two different budget items sharing one cost item are not a repeat.
        assertSuccess(TestData.run("submit", ENTITY, bill(budget, costItem, budget2, costItem)));

        // The same bill is refused while the parameter is unset and passes once it is saved as
        // false.
        DynamicObject noCostItem = bill(budget, null);
        assertRefused(TestData.run("submit", ENTITY, noCostItem), "合同“合同一”的成本分摊明细中，存在空的成本项数据，请修改。");
        mustInputCostItem(false);
        assertSuccess(TestData.run("submit", ENTITY, noCostItem));

        assertRefused(TestData.run("submit", ENTITY, bill(budget, costItem, budget, costItem)),
                "合同“合同一”成本分摊明细中，预算项“L”、成本项“CI”等字段的组合值存在重复分摊，请修改。");

        // A stored bill in status "B" for the same project blocks any further submit.
        saved(ENTITY, "project", project, "billstatus", "B");
        assertRefused(TestData.run("submit", ENTITY, bill(budget, costItem)),
                "当前项目存在已提交状态的付款申请成本归集与分摊单，不可重复提交。");
    }

    @Test
    void unauditRefusedWhenLaterBillUsesSameContract() {
        DynamicObject bill = bill(budget, costItem);
        // Other bills are compared with this audit date by their createtime.
        bill.set("auditdate", Timestamp.valueOf("2026-03-01 00:00:00"));
        // HT-2 has no other bill, so only HT-1 can be named.
        row(bill, "costdetails", "contract", saved("pmct_outcontract", "billno", "HT-2"));
        // 审核前创建的单据不算后续单据
        otherBill("2026-02-28 00:00:00");
        assertSuccess(TestData.run("unaudit", ENTITY, bill));

        // Created a day after the audit date with contract HT-1, so unaudit is refused and HT-1 is
        // named by its bill number.
        otherBill("2026-03-02 00:00:00");
        assertRefused(TestData.run("unaudit", ENTITY, bill),
                "合同“HT-1”本次分摊数据已被后续单据使用。不允许执行反审核操作。建议删除审批后创建的同类单据。");
    }

    /**
     * Saves a bill for the same project and contract with the given creation time.
     */
    private void otherBill(String createTime) {
        DynamicObject other = obj(ENTITY, "project", project, "createtime", Timestamp.valueOf(createTime));
        row(other, "costdetails", "contract", contract);
        SaveServiceHelper.update(new DynamicObject[]{other});
    }
}
