/*
 * 苍穹平台的替身（stand-in for the Kingdee Cosmic platform）：分录行集合。
 */
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private final DynamicObjectType rowType;

    public DynamicObjectCollection(DynamicObjectType rowType) {
        this.rowType = rowType;
    }

    /**
     * 新增一行，并按平台规则设置 seq（1、2、...）
     */
    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(rowType);
        row.set("seq", size() + 1);
        add(row);
        return row;
    }
}
