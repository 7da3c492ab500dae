/*
 * Guards save and submit of a project cost-item mapping. A validator checks the leaf rows of
 * costsplitdetails, and before the transaction the non-leaf rows and rows whose issave flag is off
 * are removed from that collection. On submit each leaf row must have a budget item, a cost
 * dimension and a cost item. On both operations a budget item may be paired with a given cost item
 * only once.
 */
package kd.pmgt.pmco.opplugin;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * @description 项目成本项映射-操作插件
 */
public class ProMappingCostOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("costsplitdetails");
        e.getFieldKeys().add("probudget");
        e.getFieldKeys().add("costdimension");
        e.getFieldKeys().add("costitem");
        e.getFieldKeys().add("issave");
        e.getFieldKeys().add("isleaf");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.getValidators().add(new AbstractValidator() {
            @Override
            public void validate() {
                switch (getOperateKey()) {
                    case "save":
                    case "submit":
                        saveOrSubmitValidate();
                        break;
                    default:
                        break;
                }
            }

            // proBudgetMap holds, per bill, the cost item ids already seen for each budget item
            // id, which is how repeated pairs are found. Example: leaf rows (B1, C1), (B1, C2),
            // (B1, C1) raise an error on the third row only.
            private void saveOrSubmitValidate() {
                ExtendedDataEntity[] dataEntities = this.getDataEntities();
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObject data = dataEntity.getDataEntity();
                    DynamicObjectCollection costDetails =
                            data.getDynamicObjectCollection("costsplitdetails");
                    Map<Long, Set<Long>> proBudgetMap = new HashMap<>(16);
                    for (DynamicObject detail : costDetails) {
                        boolean isLeaf = detail.getBoolean("isleaf");
                        // Non-leaf rows are skipped here, matching their removal before the
                        // transaction.
                        if (!isLeaf) {
                            continue;
                        }
                        DynamicObject proBudget = detail.getDynamicObject("probudget");
                        DynamicObject costDimension = detail.getDynamicObject("costdimension");
                        DynamicObject costItem = detail.getDynamicObject("costitem");
                        StringBuffer errMsg = new StringBuffer();
                        String operateKey = getOperateKey();
                        // Required-field checks apply only to submit; a save may leave these
                        // columns empty.
                        if ("submit".equals(operateKey) && proBudget == null) {
                            errMsg.append(ResManager.loadKDString("成本项映射明细“预算项”列存在未录数据，请填写。", "ProMappingCostOp_4", "pmgt-pmco-opplugin", new Object[0]));
                        }
                        if ("submit".equals(operateKey) && costDimension == null) {
                            // When more than one field is missing on a row, the messages are
                            // joined with a newline.
                            if (StringUtils.isNotBlank(errMsg)) {
                                errMsg.append("\n");
                            }
                            errMsg.append(ResManager.loadKDString("成本项映射明细“成本维度”列存在未录数据，请填写。", "ProMappingCostOp_5", "pmgt-pmco-opplugin", new Object[0]));
                        }
                        if ("submit".equals(operateKey) && costItem == null) {
                            if (StringUtils.isNotBlank(errMsg)) {
                                errMsg.append("\n");
                            }
                            errMsg.append(ResManager.loadKDString("成本项映射明细“成本项”列存在未录数据，请填写。", "ProMappingCostOp_6", "pmgt-pmco-opplugin", new Object[0]));
                        }
                        // On the first row with missing fields the error is added and the rest of
                        // this bill's rows are not examined, so later duplicates are not reported
                        // in the same pass.
                        if (StringUtils.isNotBlank(errMsg)) {
                            addErrorMessage(dataEntity, errMsg.toString());
                            break;
                        }
                        // On save a row may lack a budget or cost item; such rows take no part in
                        // the duplicate check.
                        if (proBudget == null || costItem == null) {
                            continue;
                        }
                        long proBudgetId = Long.parseLong(proBudget.getPkValue().toString());
                        long costItemId = Long.parseLong(costItem.getPkValue().toString());
                        Set<Long> costItemIds = proBudgetMap.get(proBudgetId);
                        if (costItemIds == null) {
                            costItemIds = new HashSet<>();
                            costItemIds.add(costItemId);
                        } else {
                            // 若“预算项+成本项”已存在，应报错提示。
                            if (costItemIds.contains(costItemId)) {
                                // Names are loaded only once a duplicate is found, to build the
                                // message; the budget name is read with get and the cost item name
                                // as a locale string.
                                proBudget = BusinessDataServiceHelper.loadSingle(proBudgetId, "pmas_projectbudget", "name");
                                costItem = BusinessDataServiceHelper.loadSingle(costItemId, "pmbs_costitem", "name");
                                errMsg = new StringBuffer(String.format(ResManager.loadKDString("预算项“%1$s”、成本项“%2$s”等字段的组合值存在重复。请确认标准预算项是否已经映射，避免重复映射。", "ProMappingCostOp_7", "pmgt-pmco-opplugin", new Object[0]), proBudget.get("name"), costItem.getLocaleString("name")));
                                // Unlike missing fields, a duplicate does not stop the loop, so
                                // each repeated pair yields its own error.
                                addErrorMessage(dataEntity, errMsg.toString());
                            } else {
                                costItemIds.add(costItemId);
                            }
                        }
                        // A new set is registered here under its budget id; an existing set is
                        // stored again unchanged.
                        proBudgetMap.put(proBudgetId, costItemIds);
                    }
                }
            }
        });
    }

    /**
     * For save and submit, rows are stripped so only leaf rows marked as saved remain in the
     * collection.
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        String operationKey = e.getOperationKey();
        for (DynamicObject dataEntity : dataEntities) {
            switch (operationKey) {
                case "save":
                case "submit":
                    //删除非末级和未保存的行
                    DynamicObjectCollection details = dataEntity.getDynamicObjectCollection("costsplitdetails");
                    if (details.size() > 0) {
                        // Removal goes through the iterator so rows can be dropped while the
                        // collection is being walked.
                        Iterator<DynamicObject> iterator = details.iterator();
                        while (iterator.hasNext()) {
                            DynamicObject rowEntity = iterator.next();
                            boolean ifLeaf = rowEntity.getBoolean("isleaf");
                            boolean ifSave = rowEntity.getBoolean("issave");
                            // A non-leaf row is dropped whatever its issave value; a leaf row
                            // stays only when issave is true.
                            if (!ifLeaf) {
                                iterator.remove();
                                continue;
                            }
                            if (!ifSave) {
                                iterator.remove();
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }
}
