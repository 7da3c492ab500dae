/*
 * Turns the budget check result from ProCostSplitBudgetHelper into messages for each data entity,
 * on every operation. The helper receives the entity and the operate key. Each result pair, made
 * of a split budget item and the item actually checked, gives one line of text. Exceeding the
 * control limit makes the text an error that blocks the operation, and reaching the reminder level
 * makes it a warning.
 */
package kd.pmgt.pmco.opplugin.validator;

import java.math.RoundingMode;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.pmgt.pmbs.common.utils.budget.BudgetValidateInfo;
import kd.pmgt.pmco.business.helper.ProCostSplitBudgetHelper;

public class ProCostSplitBudgetValidator extends AbstractValidator {


    @Override
    public void validate() {
        budgetValidate();
    }

    private void budgetValidate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            BudgetValidateInfo validateInfo = ProCostSplitBudgetHelper.validateBudget(dataEntity, getOperateKey());
            StringBuilder msg = new StringBuilder();
            // A null result skips this entity with no message.
            if (validateInfo != null){
                // Both flags apply to the whole result, not to single pairs, so every pair gets
                // the same kind of line.
                boolean outOfControl = validateInfo.isOutOfControl();
                boolean outOfRemind = validateInfo.isOutOfRemind();
                Map<DynamicObject, DynamicObject> resultMap = validateInfo.getResultMap();
                // Amounts in reminder lines are cut, not rounded, to two decimals; for example,
                // 1234.567 shows as 1234.56.
                int amtPrecision = 2;
                for (Map.Entry<DynamicObject, DynamicObject> resultEntry : resultMap.entrySet()){
                    DynamicObject originalBudget = resultEntry.getKey();
                    DynamicObject validateBudget = resultEntry.getValue();
                    // Equal keys mean the split item itself was checked; otherwise the checked
                    // item is a different one, which the message names as the superior item of the
                    // split one.
                    if (originalBudget.getPkValue().equals(validateBudget.getPkValue())){
                        // Control takes precedence: when both flags are set, only control-limit
                        // lines are written.
                        if (outOfControl){

                            msg.append(String.format(ResManager.loadKDString("预算项“%s”的累计金额已经超出控制限额。",
                                    "ProCostSplitBudgetValidator_0", "pmgt-pmco-opplugin", new Object[0]),
                                    originalBudget.getString("name")));
                            // Each line ends with "\r\n", so several pairs stack in one message.
                            msg.append("\r\n");

                        }else if (outOfRemind){
                            msg.append(String.format(ResManager.loadKDString("预算项“%1$s”的累计金额已经达到%2$s，预算金额是%3$s。",
                                    "ProCostSplitBudgetValidator_1", "pmgt-pmco-opplugin", new Object[0]),
                                    originalBudget.getString("name"),
                                    originalBudget.getBigDecimal("occupyamt").setScale(amtPrecision, RoundingMode.DOWN).toString(),
                                    originalBudget.getBigDecimal("budgetamount").setScale(amtPrecision, RoundingMode.DOWN).toString()
                            ));
                            msg.append("\r\n");
                        }
                    }else {
                        if (outOfControl){

                            msg.append(String.format(ResManager.loadKDString("预算项“%1$s”的上级预算项“%2$s”的累计金额已经超出控制限额。",
                                    "ProCostSplitBudgetValidator_2", "pmgt-pmco-opplugin", new Object[0]),
                                    originalBudget.getString("name"), validateBudget.getString("name")));
                            msg.append("\r\n");

                        }else if (outOfRemind){
                            // Here the amounts shown come from the checked superior item, not from
                            // the split item.
                            msg.append(String.format(ResManager.loadKDString("预算项“%1$s”的上级预算项“%2$s”的累计金额已经达到%3$s，预算金额是%4$s。",
                                    "ProCostSplitBudgetValidator_3", "pmgt-pmco-opplugin", new Object[0]),
                                    originalBudget.getString("name"),validateBudget.getString("name"),
                                    validateBudget.getBigDecimal("occupyamt").setScale(amtPrecision, RoundingMode.DOWN).toString(),
                                    validateBudget.getBigDecimal("budgetamount").setScale(amtPrecision, RoundingMode.DOWN).toString()
                            ));
                            msg.append("\r\n");
                        }
                    }
                }
                // The two flags are tested separately, so when both are set the same text is added
                // once as an error and once as a warning.
                if (StringUtils.isNotEmpty(msg.toString())){
                    if (outOfControl){
                        this.addErrorMessage(dataEntity, msg.toString());
                    }

                    if (outOfRemind){
                        this.addWarningMessage(dataEntity, msg.toString());
                    }
                }


            }

        }
    }
}
