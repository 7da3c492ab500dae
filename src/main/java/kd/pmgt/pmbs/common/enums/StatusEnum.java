/*
 * Gives each bill status constant the one-letter code stored in a bill's status field.
 */
package kd.pmgt.pmbs.common.enums;

/**
 * @description 单据状态
 */
public enum StatusEnum {
    UNCHECKED("B"),
    CHECKED("C");

    private final String value;

    StatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
