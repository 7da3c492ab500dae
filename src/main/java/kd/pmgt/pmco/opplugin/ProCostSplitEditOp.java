/*
 * Runs the operation hooks for a project cost split bill. On submit, when multi-project mode is
 * off, it copies the header organization and project onto every split entry. On audit it rolls the
 * entry amounts up through the project budget tree, adding them; on unaudit it subtracts them.
 * After the transaction, submit, unsubmit, audit and unaudit are passed to
 * ProCostSplitBudgetHelper.updateProBudget. An inline validator checks required entry data on
 * submit and blocks unaudit when later bills reference the same cost sources;
 * ProCostSplitBudgetValidator is registered alongside it.
 */
package kd.pmgt.pmco.opplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmgt.pmco.business.helper.ProCostSplitBudgetHelper;
import kd.pmgt.pmco.opplugin.validator.ProCostSplitBudgetValidator;

import org.apache.commons.collections4.CollectionUtils;

/**
 * @description 项目综合成本分摊-操作插件
 */
public class ProCostSplitEditOp extends AbstractOperationServicePlugIn {


    /**
     * Lists header and entry fields to load with the operation's data entities; entryorg,
     * entryproject, costamt and budgetitem are entry fields read by setEntryField,
     * updateBudgetCost and the submit validator.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("project");
        e.getFieldKeys().add("billno");
        e.getFieldKeys().add("billname");
        e.getFieldKeys().add("creator");
        e.getFieldKeys().add("createtime");
        e.getFieldKeys().add("auditor");
        e.getFieldKeys().add("auditdate");
        e.getFieldKeys().add("currency");
        e.getFieldKeys().add("enablemultipro");
        e.getFieldKeys().add("entryorg");
        e.getFieldKeys().add("entryproject");
        e.getFieldKeys().add("costamt");
        e.getFieldKeys().add("budgetitem");
    }


    /**
     * Runs inside the operation transaction for each bill. Submit fills entry fields before
     * saving, audit adds the bill's amounts to project budgets and unaudit subtracts them, so an
     * audit followed by an unaudit over the same entries returns procostamt to where it started.
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        String operationKey = e.getOperationKey();
        for (DynamicObject dataEntity : dataEntities) {
            switch (operationKey) {
                case "submit":
                    setEntryField(dataEntity);
                    break;
                case "audit":
                    updateBudgetCost(dataEntity, false);
                    break;
                case "unaudit":
                    updateBudgetCost(dataEntity, true);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Each bill of the four listed operations is handed to
     * ProCostSplitBudgetHelper.updateProBudget together with the operation key, so one helper
     * serves all four; other operation keys do nothing here.
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        String operationKey = e.getOperationKey();
        for (DynamicObject dataEntity : dataEntities) {
            if (StringUtils.equals(operationKey, "submit") || StringUtils.equals(operationKey, "unsubmit") ||
                    StringUtils.equals(operationKey, "audit") || StringUtils.equals(operationKey, "unaudit")) {
                ProCostSplitBudgetHelper.updateProBudget(dataEntity, operationKey);
            }

        }
    }

    /**
     * @param dataEntity 成本分摊单据
     * @description 单项目时，将表头组织、项目设置到分录
     */
    private void setEntryField(DynamicObject dataEntity) {
        // With multi-project off, every entry receives the same header org and project objects,
        // overwriting what the entries held; with it on, entries keep their own values, which the
        // submit validator then requires.
        boolean enableMultiPro = dataEntity.getBoolean("enablemultipro");
        if (!enableMultiPro) {
            DynamicObjectCollection proCostSplitEntries = dataEntity.getDynamicObjectCollection("procostsplitentry");
            DynamicObject org = dataEntity.getDynamicObject("org");
            DynamicObject project = dataEntity.getDynamicObject("project");
            for (DynamicObject proCostSplitEntry : proCostSplitEntries) {
                proCostSplitEntry.set("entryorg", org);
                proCostSplitEntry.set("entryproject", project);
            }
        }
    }

    /**
     * @param dataEntity 成本分摊单据
     * @param negate 是否按负数回写
     * @description 回写项目预算
     */
    private void updateBudgetCost(DynamicObject dataEntity, boolean negate) {
        // Maps budget item id to the summed cost of all entries pointing at it; entries without a
        // budget item are dropped by the filter. Example: entries (item 100, 30), (item 100, 20),
        // (item 200, 5) give {100: 50, 200: 5}.
        Map<Long, BigDecimal> budgetCostMap = new HashMap<>(16);
        DynamicObjectCollection proCostSplitEntities =
                dataEntity.getDynamicObjectCollection("procostsplitentry");
        proCostSplitEntities.stream().filter(it -> it.getDynamicObject("budgetitem") != null)
                .collect(Collectors.groupingBy(it -> it.getDynamicObject("budgetitem")
                        .getPkValue())).forEach((budgetId, proCostByBudget) -> {
                    BigDecimal budgetCostAmt = proCostByBudget.stream()
                            .map(it -> it.getBigDecimal("costamt")).reduce(BigDecimal.ZERO,
                                    BigDecimal::add);
                    // The grouping key is the pk object, turned into a long through its string
                    // form so it matches the Long keys used when loading budgets.
                    budgetCostMap.put(Long.parseLong(budgetId.toString()), budgetCostAmt);
                });
        // Shared cache across all budget items of this bill, so a common parent budget is loaded
        // once, collects every increment on the same object and appears in the save list only
        // once.
        Map<Long, DynamicObject> projectBudgetMap = new HashMap<>(10);
        // With negate true each sum is applied with its sign flipped, e.g. 50 becomes -50 on
        // unaudit.
        List<DynamicObject> updateBudgetList =
                budgetCostMap.entrySet().stream()
                        .map(entrySet -> doUpdateBudgetCost(entrySet.getKey(),
                                negate ? entrySet.getValue().negate() : entrySet.getValue(), projectBudgetMap))
                        .flatMap(Collection::stream)
                        .collect(Collectors.toList());
        // One batched update saves every budget row touched, leaves and ancestors alike.
        SaveServiceHelper.update(updateBudgetList.toArray(new DynamicObject[0]));
    }

    /**
     * Adds budgetCost to procostamt of the given budget and then of each ancestor through the
     * parent field, returning only budgets loaded during this call so none is saved twice.
     * Example: budget 101 with parent 100, whose parent is 0, and cost 50: both get +50 and the
     * list is [101, 100]; a later call for sibling 102 under 100 returns [102] yet still adds to
     * the cached 100.
     */
    private List<DynamicObject> doUpdateBudgetCost(Long budgetId, BigDecimal budgetCost,
                                                   Map<Long, DynamicObject> projectBudgetMap) {
        List<DynamicObject> projectBudgetList = new ArrayList<>(16);
        // A zero id stops the recursion and contributes nothing.
        if (budgetId == 0) {
            return projectBudgetList;
        }
        DynamicObject projectBudget = projectBudgetMap.get(budgetId);
        // An id with no stored budget row is neither loaded nor updated, which also ends the walk
        // up the tree there.
        if (projectBudget == null && QueryServiceHelper.exists("pmas_projectbudget", budgetId)) {
            projectBudget = BusinessDataServiceHelper.loadSingle(budgetId,
                    "pmas_projectbudget");
            projectBudgetMap.put(budgetId, projectBudget);
            projectBudgetList.add(projectBudget);
        }
        if (projectBudget != null) {
            BigDecimal proCostAmt = projectBudget.getBigDecimal("procostamt");
            // The amount is added before recursing, so the same amount lands on every level of the
            // chain.
            projectBudget.set("procostamt", proCostAmt.add(budgetCost));
            long parentBudgetId = projectBudget.getLong("parent");
            projectBudgetList.addAll(doUpdateBudgetCost(parentBudgetId, budgetCost, projectBudgetMap));
        }
        return projectBudgetList;
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // Inline validator dispatching on the operation key: submit checks required entry data,
        // unaudit checks references from other bills, and every other key passes.
        e.getValidators().add(new AbstractValidator() {
            @Override
            public void validate() {
                switch (getOperateKey()) {
                    case "submit":
                        submitValidate();
                        break;
                    case "unaudit":
                        // 被其他成本分摊单据引用时，无法反审核
                        unAuditValidate();
                        break;
                    default:
                        break;
                }
            }

            // Builds at most one error per faulty row, naming row i+1 and every missing field on
            // it, so a row missing both org and amount yields a single message listing both.
            private void submitValidate() {
                ExtendedDataEntity[] dataEntities = this.getDataEntities();
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObject data = dataEntity.getDataEntity();
                    boolean enableMultiPro = data.getBoolean("enablemultipro");
                    DynamicObjectCollection entries = data.getDynamicObjectCollection("procostsplitentry");
                    // In multi-project mode each entry must carry its own org, project and a
                    // nonzero amount; a null or zero costamt counts as missing.
                    if (enableMultiPro) {
                        for (int i = 0; i < entries.size(); i++) {
                            StringBuilder errMsg = new StringBuilder();
                            boolean hasErr = false;
                            DynamicObject entry = entries.get(i);
                            errMsg.append(
                                    String.format(ResManager.loadKDString("请填写“项目综合成本分摊明细”，第%s行：",
                                            "ProCostSplitEditOp_8", "pmgt-pmco-opplugin", new Object[0]), i + 1));
                            DynamicObject entryOrg = entry.getDynamicObject("entryorg");
                            if (entryOrg == null) {
                                hasErr = true;
                                // Field labels come from the entity metadata display names, so
                                // messages follow the configured captions.
                                errMsg.append(String.format("“%s”", entry.getDataEntityType()
                                        .getProperties().get("entryorg").getDisplayName()));
                            }
                            DynamicObject entryProject = entry.getDynamicObject("entryproject");
                            if (entryProject == null) {
                                hasErr = true;
                                errMsg.append(String.format("“%s”", entry.getDataEntityType()
                                        .getProperties().get("entryproject").getDisplayName()));
                            }
                            BigDecimal costAmt = entry.getBigDecimal("costamt");
                            if (costAmt == null || costAmt.compareTo(BigDecimal.ZERO) == 0) {
                                hasErr = true;
                                errMsg.append(String.format("“%s”", entry.getDataEntityType()
                                        .getProperties().get("costamt").getDisplayName()));
                            }
                            if (hasErr) {
                                addErrorMessage(dataEntity, errMsg.toString().concat("。"));
                            }
                        }
                    } else {
                        // In single-project mode only the header project is required, because
                        // submit copies it to the entries; each entry still needs a nonzero
                        // amount.
                        if (data.getDynamicObject("project") == null) {
                            String projectErrMsg = String.format(ResManager.loadKDString("请填写“%s”。",
                                    "ProCostSplitEditOp_2", "pmgt-pmco-opplugin", new Object[0]),
                                    data.getDataEntityType().getProperties().get("project").getDisplayName());
                            addErrorMessage(dataEntity, projectErrMsg);
                        }
                        for (int i = 0; i < entries.size(); i++) {
                            StringBuilder errMsg = new StringBuilder();
                            boolean hasErr = false;
                            DynamicObject entry = entries.get(i);
                            BigDecimal costAmt = entry.getBigDecimal("costamt");
                            if (costAmt == null || costAmt.compareTo(BigDecimal.ZERO) == 0) {
                                // The row prefix is appended only when the amount fails, since
                                // that is the only entry check in this mode.
                                errMsg.append(String.format(
                                        ResManager.loadKDString("请填写“项目综合成本分摊明细”，第%s行：",
                                                "ProCostSplitEditOp_8", "pmgt-pmco-opplugin",
                                                new Object[0]), i + 1));
                                hasErr = true;
                                errMsg.append(String.format("“%s”", entry.getDataEntityType()
                                        .getProperties().get("costamt").getDisplayName()));
                            }
                            if (hasErr) {
                                addErrorMessage(dataEntity, errMsg.toString().concat("。"));
                            }
                        }
                    }
                }
            }

            // For each entry, the needupdatebudget flag picks the check: flagged entries look up
            // budget performance rows recorded for this bill, others check their own cost source
            // rows.
            private void unAuditValidate() {
                ExtendedDataEntity[] dataEntities = this.getDataEntities();
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObject data = dataEntity.getDataEntity();
                    long billId = Long.parseLong(data.getPkValue().toString());
                    DynamicObjectCollection proCostSplitEntities =
                            data.getDynamicObjectCollection("procostsplitentry");
                    for (DynamicObject proCostSplitEntity : proCostSplitEntities) {
                        boolean needUpdateBudget = proCostSplitEntity.getBoolean("needupdatebudget");
                        if (needUpdateBudget) {
                            checkNeedUpdateBudget(dataEntity, billId);
                        } else {
                            checkNoNeedUpdateBudget(dataEntity, billId, proCostSplitEntity);
                        }
                    }
                }
            }

            private void checkNeedUpdateBudget(ExtendedDataEntity dataEntity, long billId) {
                // Collects the entry ids that t_pmas_bugetperformentry records against this bill
                // id.
                String sql = "select fentryid sourceid from t_pmas_bugetperformentry where fbillid = " + billId;
                List<Long> sourceIdList = DB.query(
                        new DBRoute(EntityMetadataCache.getDataEntityType("pmco_procostsplit").getDBRouteKey()), sql,
                        rs -> {
                            List<Long> result = new ArrayList<>(16);
                            while (rs.next()) {
                                result.add(rs.getLong("sourceid"));
                            }
                            return result;
                        });
                if (!CollectionUtils.isEmpty(sourceIdList)) {
                    // Duplicates are removed so each id is checked once; the id is passed as both
                    // the excluded bill id and the source id, and the bill's own number fills the
                    // message.
                    for (Long sourceId : new HashSet<>(sourceIdList)) {
                        doCheck(dataEntity, sourceId, dataEntity.getBillNo(), sourceId);
                    }
                }
            }

            private void checkNoNeedUpdateBudget(ExtendedDataEntity dataEntity, long billId,
                                                 DynamicObject proCostSplitEntity) {
                // Each cost source row is checked by its sourceid, and its sourcenumber is what
                // the message shows.
                DynamicObjectCollection costSourceEntities =
                        proCostSplitEntity.getDynamicObjectCollection("costsourceentity");
                for (DynamicObject costSourceEntity : costSourceEntities) {
                    long sourceId = costSourceEntity.getLong("sourceid");
                    String sourceDetailNo = costSourceEntity.getString("sourcenumber");
                    doCheck(dataEntity, billId, sourceDetailNo, sourceId);
                }
            }

            // Finds bills other than billId created after this bill whose split sub-entries cite
            // sourceId; any match adds one error that lists their bill numbers, e.g. 【A】【B】.
            private void doCheck(ExtendedDataEntity dataEntity, long billId, String sourceDetailNo, long sourceId) {
                String sql =
                        "select tpp.fbillno billno from t_pmco_procostsplit tpp, t_pmco_costsplitsubentry sub, t_pmco_procostsplitentry tppe where tpp.fid = tppe.fid and tppe.fentryid = sub.fentryid and sub.fsourceid = "
                                + sourceId + " and tpp.fid != " + billId + " and tpp.fcreatetime > '" + dataEntity.getDataEntity().getDate("createtime") + "'";
                List<String> billNoList = DB.query(
                        new DBRoute(EntityMetadataCache.getDataEntityType("pmco_procostsplit").getDBRouteKey()), sql,
                        rs -> {
                            List<String> result = new ArrayList<>(16);
                            while (rs.next()) {
                                result.add(rs.getString("billno"));
                            }
                            return result;
                        });
                if (!CollectionUtils.isEmpty(billNoList)) {
                    StringBuilder errorMsgBuilder = new StringBuilder();
                    for (String billNo : billNoList) {
                        errorMsgBuilder.append("【");
                        errorMsgBuilder.append(billNo);
                        errorMsgBuilder.append("】");
                    }
                    addErrorMessage(dataEntity,
                            String.format(ResManager.loadKDString(
                                            "费用来源明细“%1$s”已被%2$s引用，无法反审核。",
                                            "ProCostSplitEditOp_10",
                                            "pmgt-pmco-opplugin", new Object[0]),
                                    sourceDetailNo, errorMsgBuilder.toString()));
                }
            }
        });
        // Budget-related checks are delegated to ProCostSplitBudgetValidator, added to the same
        // operation's validator list.
        e.getValidators().add(new ProCostSplitBudgetValidator());
    }
}
