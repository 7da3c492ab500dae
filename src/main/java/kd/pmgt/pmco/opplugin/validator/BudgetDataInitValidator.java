/*
 * Checks initial budget data bills on submit. A bill is rejected when its project already has an
 * audited budget_data_init record. Otherwise, the tree entry must not be empty, and every leaf row
 * must keep its initial occupied amount within the total budget and its initial used amount within
 * the yearly budget. Each failed rule adds an error message to that bill, and other operations
 * pass without checks.
 */
package kd.pmgt.pmco.opplugin.validator;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmbs.common.enums.StatusEnum;

public class BudgetDataInitValidator extends AbstractValidator {
    @Override
    public void validate() {
        String operateKey = getOperateKey();
        //校验：每个明细行的初始化占用金额不能大于总金额，初始化使用金额不能大于年度预算金额；
        if ("submit".equals(operateKey)) {
            budgetValidate();
        }
    }

    private void budgetValidate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject data = dataEntity.getDataEntity();
            DynamicObject project = data.getDynamicObject("project");

            QFilter status = new QFilter("billstatus","=",StatusEnum.CHECKED.getValue());
            QFilter proF = new QFilter("project","=",project.getPkValue());

            // Looks up an audited budget_data_init record for the same project; only the audited
            // status is filtered, so any such match blocks this bill.
            DynamicObject budgetDataInit = BusinessDataServiceHelper.loadSingle("budget_data_init",new QFilter[]{proF,status});
            //校验：已审核的单据是否已经存在此项目，不允许重复录入
            if(budgetDataInit != null){
                this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("“%s”项目初始化预算数据已录入，无需重复录入。","BudgetDataInitValidator_3",
                        "pmgt-pmco-opplugin", new Object[]{}),project.getString("name")));
                // Skips the remaining checks, so a project that is already recorded gets just this
                // one message.
                continue;
            }

            DynamicObjectCollection entryEntity = data.getDynamicObjectCollection("treeentryentity");

            if (entryEntity.isEmpty()){
                this.addErrorMessage(dataEntity, ResManager.loadKDString("未有任何预算数据，无效提交。","BudgetDataInitValidator_0",
                        "pmgt-pmco-opplugin", new Object[]{}));
                continue;
            }

            for ( DynamicObject entry : entryEntity){

                boolean leaf = entry.getBoolean("leaf");
              // Only leaf rows are compared; parent rows are skipped.
              if(!leaf) continue;

                BigDecimal occupyAmt = entry.getBigDecimal("entryinitoccupyamt");
                BigDecimal budgetAmt = entry.getBigDecimal("budgetamt");

                // A compareTo result above zero means strictly greater, so equal amounts pass: an
                // occupied amount of 100 against a total of 100 is allowed, but 100.01 is not.
                if(occupyAmt.compareTo(budgetAmt) > 0){
                    this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString(
                            "%1s单据【预算明细】分录中第%2s行的“初始化占用金额”值大于总预算金额，请修改。","BudgetDataInitValidator_1",
                            "pmgt-pmco-opplugin", new Object[]{}),data.getString("billno"),entry.getInt("seq")));
                }

                BigDecimal useAmt = entry.getBigDecimal("entryinituseamt");
                BigDecimal yearBudgetAmt = entry.getBigDecimal("yearbudgetamt");

                // This check is independent of the one above, so one row can yield two messages,
                // and the loop goes on to gather errors from later rows.
                if(useAmt.compareTo(yearBudgetAmt) > 0){
                    this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString(
                            "%1s单据【预算明细】分录中第%2s行的“初始化使用金额”值大于年度预算金额，请修改。","BudgetDataInitValidator_2",
                            "pmgt-pmco-opplugin", new Object[]{}),data.getString("billno"),entry.getInt("seq")));
                }
            }
        }
    }
}
