/*
 * Carries a budget check's outcome: whether an excess is a blocking error or only a reminder, and,
 * in insertion order, each over-budget entry's item mapped to the nearest item that exceeds its
 * budget.
 */
package kd.pmgt.pmbs.common.utils.budget;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * @description 预算校验结果
 */
public class BudgetValidateInfo {

    /**
     * Both flags start false, so a result with neither set means no entry went over budget.
     */
    private boolean outOfControl;
    private boolean outOfRemind;
    // key 原预算项  value 超出的预算项（本身或上级）
    private final Map<DynamicObject, DynamicObject> resultMap = new LinkedHashMap<>(16);

    public boolean isOutOfControl() {
        return outOfControl;
    }

    public void setOutOfControl(boolean outOfControl) {
        this.outOfControl = outOfControl;
    }

    public boolean isOutOfRemind() {
        return outOfRemind;
    }

    public void setOutOfRemind(boolean outOfRemind) {
        this.outOfRemind = outOfRemind;
    }

    public Map<DynamicObject, DynamicObject> getResultMap() {
        return resultMap;
    }
}
