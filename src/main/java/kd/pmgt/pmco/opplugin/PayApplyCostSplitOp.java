/*
 * Validates payment-application cost-split bills for the submit and unaudit operations, and
 * changes no data. onPreparePropertys requests the fields the checks read, and onAddValidators
 * registers one validator that dispatches on the operation key. On submit, each bill with a
 * project has its cost-split subrows checked for empty cost items and repeated budget-item and
 * cost-item pairs. The bill is then rejected if another bill of the same project is in the
 * UNCHECKED status. On unaudit, a bill is rejected when a bill of the same project and cost
 * dimension, created after its audit date, uses one of its contracts.
 */
package kd.pmgt.pmco.opplugin;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmbs.common.utils.SystemParamHelper;

public class PayApplyCostSplitOp extends AbstractOperationServicePlugIn {

    /**
     * Adds every field the validator reads, from the bill, its costdetails rows and their
     * costsplitdetails subrows, so these are loaded with the data entities the operation receives.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("id");
        e.getFieldKeys().add("project");
        e.getFieldKeys().add("costdimension");
        e.getFieldKeys().add("auditdate");
        e.getFieldKeys().add("costdetails");
        e.getFieldKeys().add("costsplitdetails");
        e.getFieldKeys().add("costitem");
        e.getFieldKeys().add("probudget");
        e.getFieldKeys().add("contract");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.getValidators().add(new AbstractValidator() {
            @Override
            public void validate() {
                // Only the submit and unaudit keys lead to a check; any other operation bound to
                // this plugin passes with no error.
                switch (getOperateKey()) {
                    case "submit":
                        submitValidate();
                        break;
                    case "unaudit":
                        unAuditValidate();
                        break;
                }
            }

            // Checks run only for bills whose project is set; a bill without a project gets no
            // error here, not even from the duplicate-submission query.
            private void submitValidate() {
                ExtendedDataEntity[] dataEntities = this.getDataEntities();
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObject bill = dataEntity.getDataEntity();
                    DynamicObject project = bill.getDynamicObject("project");
                    /**
                     * 判断项目是否为空
                     */
                    if (project != null) {

                        //判断成本项是否必填
                        Object parameter = SystemParamHelper.getSystemParameter("mustinputcostitem", "pmbs", OrgUnitServiceHelper.getRootOrgId());
                        // A missing parameter counts as true, so empty cost items are rejected
                        // unless the parameter is explicitly false.
                        boolean mustInput = parameter == null ? true : (Boolean) parameter;

                        //校验成本分摊明细中，成本项不能为空，（预算项+成本项）组合值不能重复
                        DynamicObjectCollection entryEntity = bill.getDynamicObjectCollection("costdetails");
                        // The budget-to-cost-item map is rebuilt for each contract row, so only
                        // repeats within one row's costsplitdetails are flagged; the same pair in
                        // two different rows is not.
                        for (DynamicObject row : entryEntity) {
                            DynamicObject contract = row.getDynamicObject("contract");
                            DynamicObjectCollection subEntryEntity = row.getDynamicObjectCollection("costsplitdetails");
                            //成本分摊明细数据集合，key 为预算项id = value 为成本项id集合
                            Map<Long, Set<Long>> proBudgetMap = new HashMap<>(16);
                            //循环遍历每条明细
                            for (DynamicObject subEntry : subEntryEntity) {
                                DynamicObject costItem = subEntry.getDynamicObject("costitem");
                                // The break ends the scan of this row's subrows at the first empty
                                // cost item, so at most one such error is reported per row, and
                                // later pairs in that row go unchecked.
                                if (costItem == null && mustInput) {
                                    //存在空的成本项数据，请修改
                                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("合同“%1$s”的成本分摊明细中，存在空的成本项数据，请修改。", "PayApplyCostSplitOp_4", "pmgt-pmco-opplugin", new Object[0]), contract.getString("billname")));
                                    break;
                                }
                                //预算项字段
                                DynamicObject proBudget = subEntry.getDynamicObject("probudget");
                                // Subrows that lack either a budget item or a cost item take no
                                // part in the duplicate check. Example: the subrows (B1,C1),
                                // (B1,C2) and (B1,C1) store C1 and C2 under B1, and the third
                                // subrow is reported.
                                if (proBudget != null && costItem != null) {
                                    Long proBudgetId = Long.parseLong(proBudget.getPkValue().toString());
                                    Long costItemId = Long.parseLong(costItem.getPkValue().toString());
                                    Set<Long> costItemIds = proBudgetMap.get(proBudgetId);
                                    if (costItemIds == null) {
                                        costItemIds = new HashSet<>();
                                    } else if (costItemIds.contains(costItemId)) {
                                        // Names are loaded from pmas_projectbudget and
                                        // pmbs_costitem only when a duplicate is found, to fill in
                                        // the message.
                                        proBudget = BusinessDataServiceHelper.loadSingle(proBudgetId, "pmas_projectbudget", "name");
                                        costItem = BusinessDataServiceHelper.loadSingle(costItemId, "pmbs_costitem", "name");
                                        addErrorMessage(dataEntity, String.format(ResManager.loadKDString("合同“%1$s”成本分摊明细中，预算项“%2$s”、成本项“%3$s”等字段的组合值存在重复分摊，请修改。", "PayApplyCostSplitOp_5", "pmgt-pmco-opplugin", new Object[0]), contract.getString("billname"), proBudget.get("name"), costItem.getLocaleString("name")));
                                        // Each further repeat of the same pair raises its own
                                        // error.
                                        continue;
                                    }
                                    // A new set is stored in the map on first use; for an existing
                                    // set the put stores the same reference again.
                                    costItemIds.add(costItemId);
                                    proBudgetMap.put(proBudgetId, costItemIds);
                                }
                            }
                        }
                        //查询同项目下已提交状态的其他单据
                        QFilter qFilter = new QFilter("project", "=", Long.parseLong(project.getPkValue().toString()));
                        // Excluding the bill's own id lets it be resubmitted without matching
                        // itself.
                        qFilter.and("id", "!=", Long.parseLong(bill.getPkValue().toString()));
                        qFilter.and("billstatus", "=", StatusEnum.UNCHECKED.getValue());
                        DynamicObject[] submitBills = BusinessDataServiceHelper.load("pmco_payapplycostsplit", "id", new QFilter[]{qFilter});
                        // Any other bill of the same project with the UNCHECKED status value
                        // blocks this submit, whatever contracts it holds; only the id is loaded
                        // because only the count matters.
                        if (submitBills.length > 0) {
                            //当前项目存在已提交状态的付款申请成本归集与分摊单，不可重复提交。
                            addErrorMessage(dataEntity, ResManager.loadKDString("当前项目存在已提交状态的付款申请成本归集与分摊单，不可重复提交。", "PayApplyCostSplitOp_6", "pmgt-pmco-opplugin", new Object[0]));
                        }
                    }
                }
            }


            // Refuses unaudit when contracts split by this audited bill also appear in bills
            // created after its audit date.
            private void unAuditValidate() {
                ExtendedDataEntity[] dataEntities = this.getDataEntities();
                //循环单据校验
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObject bill = dataEntity.getDataEntity();
                    DynamicObjectCollection costDetails = bill.getDynamicObjectCollection("costdetails");
                    // A bill with no costdetails rows has no contracts that could conflict, so it
                    // passes.
                    if (costDetails.size() == 0) {
                        continue;
                    }
                    //获取单据当前含有合同id集合
                    Set<Long> contractIdSet = costDetails.stream().map(o -> Long.parseLong(o.getDynamicObject("contract").getPkValue().toString())).collect(Collectors.toSet());
                    DynamicObject project = bill.getDynamicObject("project");
                    DynamicObject costDimension = bill.getDynamicObject("costdimension");
                    Date auditDate = bill.getDate("auditdate");
                    //构建条件 查找项目相同 成本维度相同 创建时间大于审批日期的其他单据
                    QFilter qFilter = new QFilter("project", "=", Long.parseLong(project.getPkValue().toString()));
                    qFilter.and("id", "!=", Long.parseLong(bill.getPkValue().toString()));
                    // When the bill has no cost dimension, the filter does not restrict by
                    // dimension, so later bills of the project in any dimension are compared.
                    if (costDimension != null) {
                        qFilter.and("costdimension", "=", Long.parseLong(costDimension.getPkValue().toString()));
                    }
                    // Only bills whose creation time is strictly after this bill's audit date
                    // count as later bills.
                    qFilter.and("createtime", ">", auditDate);
                    DynamicObject[] lowerBills = BusinessDataServiceHelper.load("pmco_payapplycostsplit", "contract", new QFilter[]{qFilter});
                    //遍历所有下级单据进行校验
                    for (DynamicObject lowerBill : lowerBills) {
                        DynamicObjectCollection lowerCostDetails = lowerBill.getDynamicObjectCollection("costdetails");
                        //进行含有相同合同判断找出存在不可突破的合同id
                        for (DynamicObject lowerCostDetail : lowerCostDetails) {
                            DynamicObject contract = lowerCostDetail.getDynamicObject("contract");
                            // Rows of a later bill that have no contract cannot overlap and are
                            // skipped.
                            if (contract == null) {
                                continue;
                            }
                            Long contractId = Long.parseLong(contract.getPkValue().toString());
                            // Every matching row adds an error, so a contract used by two later
                            // bills gives this bill two messages; the message shows the contract's
                            // billno.
                            if (contractIdSet.contains(contractId)) {
                                String errMsg = String.format(ResManager.loadKDString("合同“%1$s”本次分摊数据已被后续单据使用。不允许执行反审核操作。建议删除审批后创建的同类单据。", "PayApplyCostSplitOp_7", "pmgt-pmco-opplugin", new Object[0]), contract.getString("billno"));
                                addErrorMessage(dataEntity, errMsg);
                            }

                        }
                    }
                }
            }
        });
    }
}
