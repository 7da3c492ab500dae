/*
 * Tests save and submit on the project cost mapping bill, the project budget mapping bill and the
 * cost allocation bill. The tests check that operations prune rows from the bill's own entry
 * collection, comparing it afterwards with the row objects meant to stay. They also check that
 * missing required columns and repeated budget-item and cost-item pairs are refused. Finally, they
 * check that an allocation bill without cost source rows is refused. The budget items, cost
 * dimension and cost item are saved again for each test instance.
 */
package kd.pmgt.pmco.opplugin;

import static kd.pmgt.pmco.opplugin.TestData.assertRefused;
import static kd.pmgt.pmco.opplugin.TestData.assertSuccess;
import static kd.pmgt.pmco.opplugin.TestData.obj;
import static kd.pmgt.pmco.opplugin.TestData.row;
import static kd.pmgt.pmco.opplugin.TestData.saved;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;

class MappingAndAllocationOpTest {

    private static final String MAPPING_COST = "pmco_promappingcost";

    /**
     * budget and budget2 are leaf budget items, and budget's name L appears in the duplicate
     * messages.
     */
    private final DynamicObject budget = saved("pmas_projectbudget", "name", "L", "leaf", true);
    private final DynamicObject budget2 = saved("pmas_projectbudget", "name", "L2", "leaf", true);
    private final DynamicObject dimension = saved("pmbs_costdimension", "name", "维度一");
    private final DynamicObject costItem = saved("pmbs_costitem", "name", "CI");

    /**
     * Only isleaf, issave and the budget item vary. Dimension and cost item are always the shared
     * fields, so two rows with the same budget item repeat the pair.
     */
    private DynamicObject mappingRow(DynamicObject bill, boolean leaf, boolean saved, DynamicObject proBudget) {
        return row(bill, "costsplitdetails", "isleaf", leaf, "issave", saved, "probudget", proBudget,
                "costdimension", dimension, "costitem", costItem);
    }

    @Test
    void proMappingCostKeepsSavedLeafRows() {
        // The same pruning is expected on save and on submit, and each pass builds a fresh bill.
        for (String operationKey : new String[]{"save", "submit"}) {
            DynamicObject bill = obj(MAPPING_COST);
            DynamicObject first = mappingRow(bill, true, true, budget);
            // The non-leaf row below and the following leaf row whose issave is false are the two
            // rows expected to be dropped.
            mappingRow(bill, false, true, null);
            mappingRow(bill, true, false, saved("pmas_projectbudget", "name", "L3"));
            DynamicObject last = mappingRow(bill, true, true, budget2);
            assertSuccess(TestData.run(operationKey, MAPPING_COST, bill));
            // The list must hold exactly the first and last row objects, in order, so the
            // operation removed rows from this same collection.
            assertEquals(Arrays.asList(first, last), bill.getDynamicObjectCollection("costsplitdetails"));
        }
    }

    @Test
    void proMappingCostChecksRequiredAndRepeatedRows() {
        DynamicObject empty = obj(MAPPING_COST);
        // A saved leaf row with no budget item, dimension or cost item passes save but fails
        // submit, so these required checks run on submit only.
        row(empty, "costsplitdetails", "isleaf", true, "issave", true);
        assertSuccess(TestData.run("save", MAPPING_COST, empty));
        // The three missing-column texts are expected joined by newlines within one message.
        assertRefused(TestData.run("submit", MAPPING_COST, empty), "成本项映射明细“预算项”列存在未录数据，请填写。\n"
                + "成本项映射明细“成本维度”列存在未录数据，请填写。\n成本项映射明细“成本项”列存在未录数据，请填写。");

        DynamicObject repeated = obj(MAPPING_COST);
        // Two rows with the same budget item and cost item are refused on save already.
        mappingRow(repeated, true, true, budget);
        mappingRow(repeated, true, true, budget);
        assertRefused(TestData.run("save", MAPPING_COST, repeated),
                "预算项“L”、成本项“CI”等字段的组合值存在重复。请确认标准预算项是否已经映射，避免重复映射。");

        // 一起提交时，前一张单据的缺录不影响后一张单据的校验
        assertRefused(TestData.run("submit", MAPPING_COST, empty, repeated),
                "成本项映射明细“预算项”列存在未录数据，请填写。", "预算项“L”、成本项“CI”等字段的组合值存在重复。");
    }

    @Test
    void proBudgetMappingSubmitDropsNonLeafBudgetRows() {
        DynamicObject bill = obj("pmco_probudgetmapping");
        DynamicObject leafRow = row(bill, "entryentity", "probudget", budget);
        // Only the row whose budget item is saved with leaf false is removed. The row with no
        // budget item stays.
        row(bill, "entryentity", "probudget", saved("pmas_projectbudget", "name", "P", "leaf", false));
        DynamicObject emptyRow = row(bill, "entryentity");
        assertSuccess(TestData.run("submit", "pmco_probudgetmapping", bill));
        // The remaining rows keep their order: the leaf row first, then the empty one.
        assertEquals(Arrays.asList(leafRow, emptyRow), bill.getDynamicObjectCollection("entryentity"));
    }

    @Test
    void proCostAllocationSubmitNeedsCostRows() {
        DynamicObject bill = obj("pmco_procostallocation");
        // A detail row with no cost source rows counts as no allocation data.
        row(bill, "procostalldetail");
        assertRefused(TestData.run("submit", "pmco_procostallocation", bill), "未有任何成本分摊数据，无效提交。");

        // A second detail with two sources makes the bill pass, even though the first, empty
        // detail remains.
        DynamicObject detail = row(bill, "procostalldetail");
        row(detail, "costsourceentity", "sourceid", 1L);
        row(detail, "costsourceentity", "sourceid", 2L);
        assertSuccess(TestData.run("submit", "pmco_procostallocation", bill));
    }
}
