/*
 * 苍穹平台的替身（stand-in for the Kingdee Cosmic platform）：执行操作，做平台的那一部分：
 * 按元数据创建实体的操作插件，依次调用 onPreparePropertys、onAddValidators 及各校验器，
 * 有错误即停止；再调用 beforeExecuteOperationTransaction、beginOperationTransaction、
 * endOperationTransaction，其中抛出的 KDBizException 视为操作失败。不改单据状态。
 */
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;

public class OperationServiceHelper {

    public static OperationResult executeOperate(String operationKey, String entityName, DynamicObject[] dataEntities) {
        List<AbstractOperationServicePlugIn> plugIns = new ArrayList<>();
        for (String className : EntityMetadataCache.getDataEntityType(entityName).getPlugins()) {
            try {
                plugIns.add((AbstractOperationServicePlugIn) Class.forName(className).getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(className, e);
            }
        }
        OperationResult result = new OperationResult();
        PreparePropertysEventArgs prepareArgs = new PreparePropertysEventArgs();
        AddValidatorsEventArgs validatorArgs = new AddValidatorsEventArgs();
        plugIns.forEach(plugIn -> plugIn.onPreparePropertys(prepareArgs));
        plugIns.forEach(plugIn -> plugIn.onAddValidators(validatorArgs));
        ExtendedDataEntity[] extendedDataEntities = new ExtendedDataEntity[dataEntities.length];
        for (int i = 0; i < dataEntities.length; i++) {
            extendedDataEntities[i] = new ExtendedDataEntity(dataEntities[i]);
        }
        for (AbstractValidator validator : validatorArgs.getValidators()) {
            validator.initialize(operationKey, extendedDataEntities);
            validator.validate();
            result.getMessages().addAll(validator.getErrors());
            result.getMessages().addAll(validator.getWarnings());
            if (!validator.getErrors().isEmpty()) {
                result.setSuccess(false);
            }
        }
        if (!result.isSuccess()) {
            return result;
        }
        try {
            for (AbstractOperationServicePlugIn plugIn : plugIns) {
                plugIn.beforeExecuteOperationTransaction(new BeforeOperationArgs(operationKey, dataEntities));
            }
            for (AbstractOperationServicePlugIn plugIn : plugIns) {
                plugIn.beginOperationTransaction(new BeginOperationTransactionArgs(operationKey, dataEntities));
            }
            for (AbstractOperationServicePlugIn plugIn : plugIns) {
                plugIn.endOperationTransaction(new EndOperationTransactionArgs(operationKey, dataEntities));
            }
        } catch (KDBizException e) {
            result.setSuccess(false);
            result.getMessages().add(e.getMessage());
        }
        return result;
    }
}
