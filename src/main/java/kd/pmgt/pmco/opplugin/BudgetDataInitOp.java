/*
 * Operation plug-in that lets the parent class add its validators first, then registers
 * BudgetDataInitValidator for the operation.
 */
package kd.pmgt.pmco.opplugin;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.pmgt.pmco.opplugin.base.AbstractPmcoOperationServicePlugin;
import kd.pmgt.pmco.opplugin.validator.BudgetDataInitValidator;

/**
 * @description 预算数据初始化-操作插件
 */
public class BudgetDataInitOp extends AbstractPmcoOperationServicePlugin {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.getValidators().add(new BudgetDataInitValidator());
    }
}
