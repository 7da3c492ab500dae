/*
 * Holds one split-type constant, whose getValue returns the string "1".
 */
package kd.pmgt.pmbs.common.enums;

/**
 * @description 分摊方式
 */
public enum SplitTypeEnum {
    TOTALAMTSPLIT("1");

    private final String value;

    SplitTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
