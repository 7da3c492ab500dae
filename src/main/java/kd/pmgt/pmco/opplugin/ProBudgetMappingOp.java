/*
 * Keeps only leaf budget items on submit. When the transaction begins, every entryentity row whose
 * probudget is not a leaf is removed from the bill before it is saved, while rows with no budget
 * item stay. onPreparePropertys requests the entry and budget fields this step reads.
 */
package kd.pmgt.pmco.opplugin;

import java.util.Iterator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

public class ProBudgetMappingOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("entryentity");
        e.getFieldKeys().add("probudget");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        String operationKey = e.getOperationKey();
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject dataEntity : dataEntities) {
            // Other operation keys leave the entries untouched.
            if ("submit".equals(operationKey)) {//如果是提交操作才进行下列操作
                DynamicObjectCollection entry = dataEntity.getDynamicObjectCollection("entryentity");
                Iterator<DynamicObject> iterator = entry.iterator();
                while (iterator.hasNext()) {
                    DynamicObject entity = iterator.next();
                    DynamicObject proBudget = entity.getDynamicObject("probudget");
                    if(proBudget!=null){
                        boolean leaf = proBudget.getBoolean("leaf");
                        if (!leaf) {//仅保留预算项为末级的分录行
                            // Removing through the iterator lets rows be deleted from the
                            // collection while it is being walked.
                            iterator.remove();
                        }
                    }
                }
            }
        }
    }
}
