/*
 * Runs budget control for outlay budget adjustment bills when they are submitted, unsubmitted,
 * audited or unaudited, and validates each bill before submit. The platform loads the fields
 * listed in onPreparePropertys, runs the submit validator, and then calls
 * beginOperationTransaction. For each bill, the project's approval record decides whether the
 * control-and-occupy mode applies. If it does, getLastBillObj picks the record whose mode is
 * checked again, and one helper occupies the budget (submit), returns it (unsubmit, unaudit), or
 * executes and then closes it (audit). Any helper failure is logged and rethrown as a
 * KDBizException, which fails the operation.
 */
package kd.pmgt.pmco.opplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.pmgt.pmbs.common.enums.BudgetCtlModeEnum;
import kd.pmgt.pmbs.common.enums.SplitTypeEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmbs.servicehelper.BudgetCtrlHelper;

public class OutBudgetAdjustOp extends AbstractOperationServicePlugIn {
    /**
     * Property key holding the budget control mode; it is read from both the project approval
     * record and the record returned by getLastBillObj.
     */
    public static final String BUDGET_CONTROL_MODE = "budgetcontrolmode";
    /**
     * Entity key of this bill type; it is passed to every BudgetCtrlHelper call and is also used
     * by the validator to look for other pending bills.
     */
    public static final String PMCO_OUTBUDGETADJUST = "pmco_outbudgetadjust";
    private static final Log logger = LogFactory.getLog(OutBudgetAdjustOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Adds these header and entry fields to the set loaded for the operation, so the validator
        // and the budget helpers can read them from the data entities.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("undertakeorg");
        fieldKeys.add("undertakeperiod");
        fieldKeys.add("entryproname");
        fieldKeys.add("currentratio");
        fieldKeys.add("currentamt");
        fieldKeys.add("adjustbudgetitem");
        fieldKeys.add("splittype");
        fieldKeys.add("differenceamt");
        fieldKeys.add("project");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // The submit validator is added after whatever validators the superclass registers; its
        // checks only act on the "submit" key.
        e.getValidators().add(new OutBudgetAdjustSubmitValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // Dispatches on the operation key; any key other than the four handled here does nothing.
        // The four branches differ only in the helper they call and the register operation:
        // unsubmit returns with "unsubmitoccupy" and unaudit returns with "unauditoccupy".
        String operationKey = e.getOperationKey();
        DynamicObject[] dataEntities = e.getDataEntities();
        if(StringUtils.equals(operationKey, "submit")){
            // 提交
            for (DynamicObject dataEntity : dataEntities) {
                DynamicObject project = dataEntity.getDynamicObject("project");
                // The project's approval record is the first gate: bills whose approval mode is
                // not control-and-occupy skip budget calls entirely.
                DynamicObject projectApproval = BudgetCtrlHelper.getProjectApproval(project);
                String budgetControlMode = projectApproval.getString(BUDGET_CONTROL_MODE);
                if (StringUtils.equals(budgetControlMode, BudgetCtlModeEnum.CONTROLANDOCCUPY.getValue())){
                    // The mode is checked a second time inside each helper, against this record
                    // rather than the approval record.
                    DynamicObject lastBillObj = getLastBillObj(projectApproval, project);
                    //occupy
                    occupyChangeAmount(dataEntity, lastBillObj, "submit");
                }
            }
        }else if(StringUtils.equals(operationKey, "unsubmit")){
            for (DynamicObject dataEntity : dataEntities) {
                DynamicObject project = dataEntity.getDynamicObject("project");
                DynamicObject projectApproval = BudgetCtrlHelper.getProjectApproval(project);
                String budgetControlMode = projectApproval.getString(BUDGET_CONTROL_MODE);
                if (StringUtils.equals(budgetControlMode, BudgetCtlModeEnum.CONTROLANDOCCUPY.getValue())){
                    // Unsubmit gives back what submit occupied, so it goes through the return
                    // helper rather than a request.
                    DynamicObject lastBillObj = getLastBillObj(projectApproval, project);
                    //returnoccupy
                    returnOccupyChangeAmount(dataEntity, lastBillObj, "unsubmit", "unsubmitoccupy");
                }
            }
        }else if(StringUtils.equals(operationKey, "audit")){
            for (DynamicObject dataEntity : dataEntities) {
                DynamicObject project = dataEntity.getDynamicObject("project");
                DynamicObject projectApproval = BudgetCtrlHelper.getProjectApproval(project);
                String budgetControlMode = projectApproval.getString(BUDGET_CONTROL_MODE);
                if (StringUtils.equals(budgetControlMode, BudgetCtlModeEnum.CONTROLANDOCCUPY.getValue())){
                    // Audit turns the occupation into execution and then closes the remainder,
                    // both through executeOccupyChangeAmount.
                    DynamicObject lastBillObj = getLastBillObj(projectApproval, project);
                    //execute
                    executeOccupyChangeAmount(dataEntity, lastBillObj, "audit");
                }
            }
        }else if(StringUtils.equals(operationKey, "unaudit")){
            for (DynamicObject dataEntity : dataEntities) {
                DynamicObject project = dataEntity.getDynamicObject("project");
                DynamicObject projectApproval = BudgetCtrlHelper.getProjectApproval(project);
                String budgetControlMode = projectApproval.getString(BUDGET_CONTROL_MODE);
                if (StringUtils.equals(budgetControlMode, BudgetCtlModeEnum.CONTROLANDOCCUPY.getValue())){
                    // Unaudit uses the same return helper as unsubmit, with its own register
                    // operation.
                    DynamicObject lastBillObj = getLastBillObj(projectApproval, project);
                    //returnoccupy
                    returnOccupyChangeAmount(dataEntity, lastBillObj, "unaudit", "unauditoccupy");
                }
            }
        }
    }
    /**
     * Counts the audited pmas_outbudget records of the project. With zero or one, the approval
     * record itself decides the mode. With two or more, the record flagged isvalid = "1" is loaded
     * with only id and budgetcontrolmode. Example: three audited budgets for the project means the
     * valid one's mode is what the helpers compare.
     */
    private DynamicObject getLastBillObj(DynamicObject projectApprovalObj, DynamicObject project){
        DynamicObject lastBillObj=null;
        QFilter proFilter = new QFilter("project", "=", project.getPkValue());
        QFilter statusFilter = new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue());
        DynamicObject[] proBudgets = BusinessDataServiceHelper.load("pmas_outbudget", "id",
                new QFilter[]{proFilter,statusFilter});
        if(proBudgets.length<=1){
            lastBillObj = projectApprovalObj;
        }else{
            QFilter validFilter = new QFilter("isvalid", "=", "1");
            lastBillObj = BusinessDataServiceHelper.loadSingle("pmas_outbudget", "id, budgetcontrolmode", new QFilter[]{proFilter, validFilter});
        }
        return lastBillObj;
    }

    /**
     * Requests an occupation of the bill's amounts under the "submitoccupy" register operation,
     * passing true and a localized log message built from the operation key.
     */
    private void occupyChangeAmount(DynamicObject curBillObj, DynamicObject lastBillObj, String operate) {
        String budgetControlMode = lastBillObj.getString(BUDGET_CONTROL_MODE);
        if (StringUtils.equals(budgetControlMode, BudgetCtlModeEnum.CONTROLANDOCCUPY.getValue())) {
            try {
                String msg1 = String.format(ResManager.loadKDString("支出预算调剂单%1$s操作，" +
                                "调用企业绩效云“预算扣减接口“BgControlService.requestBudget”做占用，" +
                                "占用操作%2$s："
                        , "OutBudgetAdjustOp_14", "pmgt-pmco-opplugin"), operate, "submitoccupy");
                BudgetCtrlHelper.requestBudget(curBillObj, PMCO_OUTBUDGETADJUST, "submitoccupy", true ,msg1);
            } catch (Exception e) {
                String msg2 = String.format(ResManager.loadKDString("支出预算调剂单%1$s操作，" +
                                "调用企业绩效云“预算扣减接口“BgControlService.requestBudget”做占用，占用操作%2$s：异常。",
                        "OutBudgetAdjustOp_15", "pmgt-pmco-opplugin"), operate, "submitoccupy");
                // A second localized message marks the failure before the raw exception message is
                // logged.
                logger.error(msg2);
                logger.error(e.getMessage());
                // The original exception is replaced by a KDBizException carrying only its
                // message, so the failure surfaces as a business error inside the transaction.
                throw new KDBizException(e.getMessage());
            }
        }
    }
    /**
     * Returns a previous occupation through BudgetCtrlHelper.returnBudget; registerOp is chosen by
     * the caller so that unsubmit and unaudit are recorded as different operations.
     */
    private void returnOccupyChangeAmount(DynamicObject curBillObj, DynamicObject lastBillObj, String operate, String registerOp) {
        String budgetControlMode = lastBillObj.getString(BUDGET_CONTROL_MODE);
        if (StringUtils.equals(budgetControlMode, BudgetCtlModeEnum.CONTROLANDOCCUPY.getValue())) {
            try {
                String msg1 = String.format(ResManager.loadKDString("支出预算调剂单%1$s操作，" +
                                "调用企业绩效云“预算返还接口“BgControlService.returnBudget”，" +
                        "返还操作%2$s："
                        , "OutBudgetAdjustOp_16", "pmgt-pmco-opplugin"), operate, registerOp);
                BudgetCtrlHelper.returnBudget(curBillObj, PMCO_OUTBUDGETADJUST, registerOp,msg1);
            } catch (Exception e) {
                logger.error(e.getMessage());
                throw new KDBizException(e.getMessage());
            }
        }
    }


    /**
     * Executes and then closes the budget. requestBudget with "auditexecute" runs first, and
     * closeBudget with "auditreturn" runs after it. If the execute call throws, the close call is
     * never reached, and both failures are rethrown as KDBizException.
     */
    private void executeOccupyChangeAmount(DynamicObject curBillObj, DynamicObject lastBillObj, String operate) {
        String budgetControlMode = lastBillObj.getString(BUDGET_CONTROL_MODE);
        if (StringUtils.equals(budgetControlMode, BudgetCtlModeEnum.CONTROLANDOCCUPY.getValue())) {
            try {
                String msg1 = String.format(ResManager.loadKDStringExt("支出预算调剂单%1$s操作，" +
                                "调用企业绩效云“预算扣减接口“BgControlService.requestBudget”做执行，" +
                                "执行操作%2$s："
                        , "OutBudgetAdjustOp_17", "pmgt-pmco-opplugin"), operate, "auditexecute");
                BudgetCtrlHelper.requestBudget(curBillObj, PMCO_OUTBUDGETADJUST, "auditexecute", true,msg1);

                String msg2 = String.format(ResManager.loadKDStringExt("支出预算调剂单%1$s操作，" +
                                "调用企业绩效云“预算关闭接口“BgControlService.closeBudget”，" +
                                "关闭操作%2$s："
                        , "OutBudgetAdjustOp_18", "pmgt-pmco-opplugin"), operate, "auditreturn");
                BudgetCtrlHelper.closeBudget(curBillObj, PMCO_OUTBUDGETADJUST,"auditreturn",msg2);
            } catch (Exception e) {
                logger.error(e.getMessage());
                throw new KDBizException(e.getMessage());
            }
        }
    }

    /**
     * Submit-time checks on each adjustment bill. Errors are added per data entity, so one bill's
     * errors do not block the others.
     */
    static class OutBudgetAdjustSubmitValidator extends AbstractValidator {

        @Override
        public void validate() {
            String key = this.getOperateKey();
            if (StringUtils.equals("submit", key)) {
                ExtendedDataEntity[] dataEntities = this.getDataEntities();
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObject outBudgetAdjustObj = dataEntity.getDataEntity();
                    DynamicObject project = outBudgetAdjustObj.getDynamicObject("project");
                    // Bills without a project skip every check below.
                    if (project != null) {
                        DynamicObjectCollection adjustDetailEntryCol = outBudgetAdjustObj.getDynamicObjectCollection("adjustdetailentry");
                        // key 承接组织（id） + 承接期间 + 参与项目 + 标准预算项
                        Map<String, List<Integer>> dimensionsLineMap = new HashMap<>(16);
                        // The header total that the summed entry amounts must match exactly.
                        BigDecimal totalAmount = outBudgetAdjustObj.getBigDecimal("totalamount");
                        BigDecimal totalRatio = BigDecimal.ZERO;
                        BigDecimal totalEntryCurrentAmt = BigDecimal.ZERO;
                        // key 标准预算项id  value 分录现金额汇总
                        Map<String, BigDecimal> budgetItemAmtMap = new HashMap<>(16);
                        // key 标准预算项名称 value 标准预算项差异金额
                        Map<String, BigDecimal> budgetItemNameDiffAmtMap = new HashMap<>(16);
                        // The split type controls two later checks: values "2" and "3" turn on the
                        // per-item difference check, and TOTALAMTSPLIT turns on the ratio check.
                        // The query that follows flags any other non-audited adjustment bill of
                        // the same project, excluding this one. It adds an error but does not stop
                        // the remaining checks.
                        String splitType = outBudgetAdjustObj.getString("splittype");
                        // 1.校验是否重复申请预算调剂单
                        if (QueryServiceHelper.exists(PMCO_OUTBUDGETADJUST,
                                new QFilter[]{
                                        new QFilter("project", "=", project.getPkValue()),
                                        new QFilter("billstatus", "<>", StatusEnum.CHECKED.getValue()),
                                        new QFilter("id", "<>", outBudgetAdjustObj.getPkValue())})) {
                            // 存在未审核的项目支出预算调剂单，请完成审核
                            this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("项目“%s”存在未审核的项目支出预算调剂单，请完成审核。",
                                    "OutBudgetAdjustOp_10", "pmgt-pmco-opplugin"), project.getString("name")));
                        }

                        // 2.汇总调剂明细分录的差异金额、比例、现金额及维度信息
                        for (int i = 0; i < adjustDetailEntryCol.size(); i++) {
                            DynamicObject adjustDetailEntry = adjustDetailEntryCol.get(i);
                            // 标准预算项
                            String ctrlBudgetItemId = adjustDetailEntry.getString("adjustbudgetitem_id");
                            // Differences are summed per budget item name, not per id. Entries
                            // without a budget item are left out of this sum but still count
                            // toward the ratio, the amount and the dimension keys.
                            DynamicObject adjustbudgetitem = adjustDetailEntry.getDynamicObject("adjustbudgetitem");
                            if (adjustbudgetitem != null) {
                                String adjustBudgetItemName = adjustbudgetitem.getString("name");
                                BigDecimal differenceamt = adjustDetailEntry.getBigDecimal("differenceamt");
                                BigDecimal budgetDiffAmt = budgetItemNameDiffAmtMap.get(adjustBudgetItemName);
                                if (budgetDiffAmt == null) {
                                    // Example: two entries for item "A" with differences 500 and
                                    // -500 sum to 0 and pass; 500 and -300 sum to 200, which later
                                    // raises an error.
                                    budgetItemNameDiffAmtMap.put(adjustBudgetItemName, differenceamt);
                                } else {
                                    budgetItemNameDiffAmtMap.put(adjustBudgetItemName, budgetDiffAmt.add(differenceamt));
                                }
                            }

                            //　现金额汇总到各个预算项
                            String undertakeOrgId = adjustDetailEntry.getString("undertakeorg_id");
                            Date undertakePeriodDate = adjustDetailEntry.getDate("undertakeperiod");
                            String entryProName = adjustDetailEntry.getString("entryproname");
                            BigDecimal currentRatio = adjustDetailEntry.getBigDecimal("currentratio");
                            BigDecimal currentAmt = adjustDetailEntry.getBigDecimal("currentamt");
                            // The dimension key is a plain concatenation of org id, the period
                            // Date's toString, the project name and the item id, with no
                            // separator. A null part is appended as "null".
                            StringBuilder dimensionsKey = new StringBuilder();
                            dimensionsKey.append(undertakeOrgId).append(undertakePeriodDate).
                                    append(entryProName).append(ctrlBudgetItemId);
                            List<Integer> lineList = dimensionsLineMap.get(dimensionsKey.toString());
                            if (lineList == null) {
                                lineList = new ArrayList<>(10);
                            }
                            // Row numbers are stored 1-based (i + 1), so the error message matches
                            // what the user sees.
                            lineList.add(i + 1);
                            dimensionsLineMap.put(dimensionsKey.toString(), lineList);

                            // 校验分摊比例和
                            totalRatio = totalRatio.add(currentRatio);
                            // 校验现金额和
                            totalEntryCurrentAmt = totalEntryCurrentAmt.add(currentAmt);

                            // 汇总标准预算项目金额信息
                            BigDecimal ctrlBudgetAmt = budgetItemAmtMap.get(ctrlBudgetItemId);
                            // Running total of the current amount per budget item id, seeded with
                            // the first entry's amount.
                            if (ctrlBudgetAmt == null) {
                                budgetItemAmtMap.put(ctrlBudgetItemId, currentAmt);
                            } else {
                                budgetItemAmtMap.put(ctrlBudgetItemId, ctrlBudgetAmt.add(currentAmt));
                            }
                        }

                        //按标准预算项目名称判断差异金额是否为0
                        if (StringUtils.equals("2", splitType) || StringUtils.equals("3", splitType)) {
                            // Every item name whose summed difference is not exactly zero gets its
                            // own error.
                            for (Map.Entry<String, BigDecimal> entry : budgetItemNameDiffAmtMap.entrySet()) {
                                BigDecimal budgetItemDiffAmt = entry.getValue();
                                if (budgetItemDiffAmt.compareTo(BigDecimal.ZERO) != 0) {
                                    this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("调剂明细分录标准预算项：%s金额前后不一致。",
                                            "OutBudgetAdjustOp_11", "pmgt-pmco-opplugin"), entry.getKey()));
                                }
                            }
                        }

                        // compareTo ignores scale, so 100.00 passes. Example: ratios 30, 30 and 40
                        // sum to 100 and pass, while 30 and 60 fail. A failure uses continue,
                        // which skips the amount and dimension checks for this bill.
                        if (StringUtils.equals(SplitTypeEnum.TOTALAMTSPLIT.getValue(), splitType)
                                && totalRatio.compareTo(BigDecimal.valueOf(100)) != 0) {
                            this.addErrorMessage(dataEntity, ResManager.loadKDString("当前比例累计不等于100%。",
                                    "OutBudgetAdjustOp_12", "pmgt-pmco-opplugin"));
                            continue;
                        }

                        // Example: a total of 1000 against entries of 600 and 300 (sum 900) fails.
                        // The continue then skips the duplicate-dimension check.
                        if (totalAmount.compareTo(totalEntryCurrentAmt) != 0) {
                            this.addErrorMessage(dataEntity, ResManager.loadKDString("调剂明细分录现金额累计与项目支出总金额不一致，请修改。",
                                    "OutBudgetAdjustOp_7", "pmgt-pmco-opplugin"));
                            continue;
                        }

                        // Each key that collected more than one row yields one error listing its
                        // rows, for example "[2, 5]" when rows 2 and 5 share all four dimensions.
                        Collection<List<Integer>> listCollection = dimensionsLineMap.values();
                        for (List list : listCollection) {
                            if (list.size() > 1) {
                                String tipMsg = String.format(ResManager.loadKDString("第%s行的维度信息重复，请修改。",
                                        "OutBudgetAdjustOp_13", "pmgt-pmco-opplugin"), list.toString());
                                this.addErrorMessage(dataEntity, tipMsg);
                            }
                        }
                    }
                }
            }
        }
    }
}
