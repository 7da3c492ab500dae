/*
 * On submit, checks each business bill that a bill links for budget initialisation. The bill must
 * have entries, and each entry must list projects and must not already have an effective budget
 * execution record. Each project must also have the budget its control target needs: a total
 * budget for occupy, a yearly budget for the entry's year for use, and both for occupy-and-use.
 * For each bill, three queries gather the execution records, total budget controls and yearly
 * budget controls for all its entries at once. The entry loop then checks against these in-memory
 * collections, and every failure adds an error message to the bill.
 */
package kd.pmgt.pmco.opplugin.validator;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.pmgt.pmbs.common.enums.BudgetControlTargetEnum;

public class BudgetDataRelSubmitValidator extends AbstractValidator {

    @Override
    public void validate() {
        String operateKey = getOperateKey();
        if ("submit".equals(operateKey)) {
            budgetSubmitValidate();
        }
    }

    private void budgetSubmitValidate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject data = dataEntity.getDataEntity();
            // Entries of this bill; each describes one linked business bill with its number, id,
            // date, control target and project list.
            DynamicObjectCollection entryEntity = data.getDynamicObjectCollection("entryentity");
            // An empty entry list stops this bill here, before any query runs.
            if (entryEntity.isEmpty()){
                this.addErrorMessage(dataEntity, ResManager.loadKDString("未有任何预算数据，无效提交。","BudgetDataRelSubmitValidator_0",
                        "pmgt-pmco-opplugin", new Object[]{}));
                continue;
            }

            // Collects the linked bill ids of all entries so that one query covers them.
            List<String> billPkList = entryEntity.stream()
                    .map(dyn -> dyn.getString("entrybillpk"))
                    .collect(Collectors.toList());


            // 校验业务单据是否已经被初始化关联
            QFilter billFilter = new QFilter("billid", "in", billPkList);
            QFilter effectFilter = new QFilter("iseffect", "=", Boolean.TRUE);
            DynamicObjectCollection hasExeRecordBillList = QueryServiceHelper.query("pmas_budgetexerecord",
                    "billid", new QFilter[]{billFilter, effectFilter});
            // Ids of bills that already have an effective execution record; an entry whose bill id
            // appears here is rejected as already initialised.
            Set<Long> hasExeRecordBillSet = hasExeRecordBillList.stream().map(dyn -> dyn.getLong("billid"))
                    .collect(Collectors.toSet());


            // 去重，查询预算体准备
            List<Object> projectIdList = entryEntity.stream()
                    .flatMap(dyn -> dyn.getDynamicObjectCollection("billprojectlist").stream())
                    .map(billProject -> billProject.getDynamicObject("fbasedataid").getPkValue()).distinct()
                    .collect(Collectors.toList());

            //查询当前项目是否被制定了总体预算
            QFilter totalProjectFilter = new QFilter("tproject", "in", projectIdList);
            // Only whether a row exists for a project matters; the result becomes a list of
            // project ids that have a total budget control.
            DynamicObjectCollection totalProjectCtrlList = QueryServiceHelper.query("pmas_totalbudgetctrl",
                    "tproject", new QFilter[]{totalProjectFilter});
            List<Long> totalProjectCtrlIdList = totalProjectCtrlList.stream()
                    .map(dyn -> dyn.getLong("tproject")).collect(Collectors.toList());

            //查询当前项目是否被制定了年度预算
            QFilter yearProjectFilter = new QFilter("yproject", "in", projectIdList);
            DynamicObjectCollection yearProjectCtrlList = QueryServiceHelper.query("pmas_ybudgetctrl",
                    String.join(",", "yproject", "yyear"), new QFilter[]{yearProjectFilter});
            // Reduces a date to its four-digit year; it is used both for yearly budget years and
            // for entry dates, so the two compare as integers.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy");
            // Maps each project id to the years of its yearly budget controls; projects with none
            // are absent from the map, so the lookups below get null for them.
            Map<Long, List<Integer>> yearProjectCtrlIdMap = yearProjectCtrlList.stream()
                    .collect(Collectors.groupingBy(dyn -> dyn.getLong("yproject"),
                            Collectors.mapping(dyn -> Integer.parseInt(sdf.format(dyn.getDate("yyear"))),
                                    Collectors.toList())));


            for (DynamicObject billEntry : entryEntity){
                String controlTarget = billEntry.getString("controltarget");
                DynamicObjectCollection billProjectList = billEntry.getDynamicObjectCollection("billprojectlist");
                // An entry without projects cannot be checked project by project, so it gets an
                // error and the loop moves on.
                if (billProjectList.isEmpty()){
                    this.addErrorMessage(dataEntity, String.format(
                            ResManager.loadKDString("业务单据编号%s单据中不包含任何项目信息，无法初始化。",
                                    "BudgetDataRelSubmitValidator_5", "pmgt-pmco-opplugin", new Object[]{}),
                            billEntry.getString("entrybillno")));
                    continue;
                }
                long billPk = billEntry.getLong("entrybillpk");
                // billPk is boxed to Long here, matching the Long ids in the set.
                if (hasExeRecordBillSet.contains(billPk)){
                    this.addErrorMessage(dataEntity, String.format(
                            ResManager.loadKDString("业务单据编号%s单据已经初始化，不允许重复关联。",
                                    "BudgetDataRelSubmitValidator_2", "pmgt-pmco-opplugin", new Object[]{}),
                            billEntry.getString("entrybillno")));
                    continue;
                }
                Date entrydate = billEntry.getDate("entrydate");
                // Stays 0 when the entry has no date, so a yearly check then fails and the message
                // reports year 0, unless some control has year 0.
                int entryDateInt = 0;
                if (entrydate != null){
                    entryDateInt = Integer.parseInt(sdf.format(entrydate));
                }

                for (DynamicObject billProject : billProjectList){
                    long projectId = billProject.getDynamicObject("fbasedataid").getLong("id");
                    // The control target decides which budgets must exist; a value that matches
                    // none of the three branches passes with no project check.
                    if (BudgetControlTargetEnum.BUDGETOCCUPY.getValue().equals(controlTarget)){
                        if (!totalProjectCtrlIdList.contains(projectId)){
                            this.addErrorMessage(dataEntity, String.format(
                                    ResManager.loadKDString("业务单据编号%1s单据无法初始化，因为：项目%2s未编制总体预算。",
                                            "BudgetDataRelSubmitValidator_3", "pmgt-pmco-opplugin", new Object[]{}),
                                    billEntry.getString("entrybillno"),
                                    billProject.getDynamicObject("fbasedataid").getString("name"))
                            );
                        }
                    }else if (BudgetControlTargetEnum.BUDGETUSE.getValue().equals(controlTarget)){
                        // Passes only if the project's yearly controls include the entry year; for
                        // example, controls for years Y-1 and Y accept an entry dated in year Y
                        // but reject one in year Y+1.
                        List<Integer> yearCtrlList = yearProjectCtrlIdMap.get(projectId);
                        if (yearCtrlList == null || yearCtrlList.isEmpty() || !yearCtrlList.contains(entryDateInt)){
                            this.addErrorMessage(dataEntity, String.format(
                                    ResManager.loadKDString("业务单据编号%1s单据无法初始化，因为：项目%2s未编制%3s年预算。",
                                            "BudgetDataRelSubmitValidator_4", "pmgt-pmco-opplugin", new Object[]{}),
                                    billEntry.getString("entrybillno"),
                                    billProject.getDynamicObject("fbasedataid").getString("name"),
                                    entryDateInt)
                            );
                        }
                    }else if (BudgetControlTargetEnum.BUDGETOCCUPYANDUSE.getValue().equals(controlTarget)) {
                        // Occupy-and-use runs both checks with no early exit, so one project can
                        // receive both the total budget message and the yearly budget message.
                        if (!totalProjectCtrlIdList.contains(projectId)) {
                            this.addErrorMessage(dataEntity, String.format(
                                    ResManager.loadKDString("业务单据编号%1s单据无法初始化，因为：项目%2s未编制总体预算。",
                                            "BudgetDataRelSubmitValidator_3", "pmgt-pmco-opplugin", new Object[]{}),
                                    billEntry.getString("entrybillno"),
                                    billProject.getDynamicObject("fbasedataid").getString("name"))
                            );
                        }
                        List<Integer> yearCtrlList = yearProjectCtrlIdMap.get(projectId);
                        if (yearCtrlList == null || yearCtrlList.isEmpty() || !yearCtrlList.contains(entryDateInt)) {
                            this.addErrorMessage(dataEntity, String.format(
                                    ResManager.loadKDString("业务单据编号%1s单据无法初始化，因为：项目%2s未编制%3s年预算。",
                                            "BudgetDataRelSubmitValidator_4", "pmgt-pmco-opplugin", new Object[]{}),
                                    billEntry.getString("entrybillno"),
                                    billProject.getDynamicObject("fbasedataid").getString("name"),
                                    entryDateInt)
                            );
                        }
                    }
                }
            }
        }
    }
}
