/*
 * Operation plug-in that lets the parent class add its validators first, then registers
 * BudgetDataRelSubmitValidator for the operation.
 */
package kd.pmgt.pmco.opplugin;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.pmgt.pmco.opplugin.base.AbstractPmcoOperationServicePlugin;
import kd.pmgt.pmco.opplugin.validator.BudgetDataRelSubmitValidator;

/**
 * @description 预算数据关联-操作插件
 */
public class BudgetDataRelOp extends AbstractPmcoOperationServicePlugin {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.getValidators().add(new BudgetDataRelSubmitValidator());
    }
}
