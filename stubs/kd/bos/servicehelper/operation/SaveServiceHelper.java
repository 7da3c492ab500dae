/*
 * 苍穹平台的替身（stand-in for the Kingdee Cosmic platform）：保存服务，按实体名与主键写入内存 ORM（有则覆盖）。
 */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;

public class SaveServiceHelper {

    public static void update(DynamicObject[] dataEntities) {
        for (DynamicObject dataEntity : dataEntities) {
            ORM.save(dataEntity);
        }
    }
}
