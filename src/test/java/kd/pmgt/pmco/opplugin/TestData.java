/*
 * Helpers that build bills and base data in memory, save them through SaveServiceHelper, run
 * operations through OperationServiceHelper, and check the OperationResult or the stored amounts.
 * obj, saved and row take alternating key and value arguments. Every object gets its id from one
 * shared counter.
 */
package kd.pmgt.pmco.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 测试数据：单据与基础资料在内存存储中的主键各不相同
 */
final class TestData {

    private static final AtomicLong IDS = new AtomicLong(1000);

    /**
     * incrementAndGet runs before returning, so the first id is 1001, and the counter is shared by
     * all tests in the JVM.
     */
    static long newId() {
        return IDS.incrementAndGet();
    }

    static DynamicObject obj(String entityName, Object... keyValues) {
        DynamicObject dataEntity = BusinessDataServiceHelper.newDynamicObject(entityName);
        // The id is set before the pairs, so a pair keyed "id" would replace it.
        dataEntity.set("id", newId());
        return fill(dataEntity, keyValues);
    }

    static DynamicObject saved(String entityName, Object... keyValues) {
        DynamicObject dataEntity = obj(entityName, keyValues);
        // Persists the same instance that is returned, so later changes to it are not saved unless
        // it is saved again.
        SaveServiceHelper.update(new DynamicObject[]{dataEntity});
        return dataEntity;
    }

    static DynamicObject row(DynamicObject parent, String entryKey, Object... keyValues) {
        // addNew appends to the parent's collection, so rows keep insertion order. Because rows
        // are DynamicObjects, a row can be a parent too.
        return fill(parent.getDynamicObjectCollection(entryKey).addNew(), keyValues);
    }

    private static DynamicObject fill(DynamicObject dataEntity, Object... keyValues) {
        // Even indexes must be String keys and the count must be even.
        for (int i = 0; i < keyValues.length; i += 2) {
            dataEntity.set((String) keyValues[i], keyValues[i + 1]);
        }
        return dataEntity;
    }

    static BigDecimal amt(long value) {
        return BigDecimal.valueOf(value);
    }

    static OperationResult run(String operationKey, String entityName, DynamicObject... bills) {
        return OperationServiceHelper.executeOperate(operationKey, entityName, bills);
    }

    static void assertSuccess(OperationResult result) {
        // On failure, the assertion text lists every message the operation returned.
        assertTrue(result.isSuccess(), result.getMessages().toString());
    }

    static void assertRefused(OperationResult result, String... messages) {
        assertFalse(result.isSuccess(), "操作应失败");
        // Each expected text need only be contained in some message, and extra messages are
        // allowed.
        assertMessages(result, messages);
    }

    static void assertMessages(OperationResult result, String... messages) {
        for (String message : messages) {
            assertTrue(result.getMessages().stream().anyMatch(it -> it.contains(message)),
                    message + " 不在 " + result.getMessages());
        }
    }

    /**
     * 断言存储中该数据的金额字段
     */
    static void assertStored(long expected, DynamicObject dataEntity, String field) {
        // Reloads by key and entity name, so the check reads what the operation stored rather than
        // the test's object.
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(dataEntity.getPkValue(),
                dataEntity.getDataEntityType().getName());
        // compareTo ignores scale, so 400 matches 400.00. The failure text shows the stored name
        // and value.
        assertEquals(0, amt(expected).compareTo(stored.getBigDecimal(field)),
                stored.getString("name") + "." + field + " = " + stored.getBigDecimal(field));
    }
}
