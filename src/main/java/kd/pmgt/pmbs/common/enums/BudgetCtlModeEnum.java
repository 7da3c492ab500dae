/*
 * Holds one control mode; ProCostSplitBudgetHelper compares its value with an approval's
 * budgetcontrolmode field.
 */
package kd.pmgt.pmbs.common.enums;

/**
 * @description 预算控制模式
 */
public enum BudgetCtlModeEnum {
    CONTROLANDOCCUPY("controlandoccupy");

    private final String value;

    BudgetCtlModeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
