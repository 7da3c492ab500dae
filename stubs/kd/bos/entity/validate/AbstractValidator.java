/*
 * 苍穹平台的替身（stand-in for the Kingdee Cosmic platform）：校验器基类，收集错误与警告。
 */
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ExtendedDataEntity;

public abstract class AbstractValidator {

    private String operateKey;
    private ExtendedDataEntity[] dataEntities;
    private final List<String> errors = new ArrayList<>();
    private final List<String> warnings = new ArrayList<>();

    public abstract void validate();

    /**
     * 平台在校验前设置操作与单据
     */
    public void initialize(String operateKey, ExtendedDataEntity[] dataEntities) {
        this.operateKey = operateKey;
        this.dataEntities = dataEntities;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    /**
     * The bill argument is ignored and only the text is kept, unlike the platform, which records
     * each message against its bill.
     */
    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        errors.add(message);
    }

    public void addWarningMessage(ExtendedDataEntity dataEntity, String message) {
        warnings.add(message);
    }

    public List<String> getErrors() {
        return errors;
    }

    public List<String> getWarnings() {
        return warnings;
    }
}
