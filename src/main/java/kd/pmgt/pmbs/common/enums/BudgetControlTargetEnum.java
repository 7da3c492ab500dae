/*
 * Holds three control-target constants, each paired with the string that getValue returns for it.
 */
package kd.pmgt.pmbs.common.enums;

/**
 * @description 预算控制对象
 */
public enum BudgetControlTargetEnum {
    BUDGETOCCUPY("budgetoccupy"),
    BUDGETUSE("budgetuse"),
    BUDGETOCCUPYANDUSE("budgetoccupyanduse");

    private final String value;

    BudgetControlTargetEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
