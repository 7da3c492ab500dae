/*
 * Blocks submission of a project cost allocation bill that holds no cost source data. One
 * validator, registered in onAddValidators, acts only on the submit key and looks through the
 * procostalldetail rows for a non-empty costsourceentity subentry.
 */
package kd.pmgt.pmco.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;

public class ProCostAllocationOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.getValidators().add(new AbstractValidator() {
            @Override
            public void validate() {
                // Save and other operations are not checked here.
                if ("submit".equals(this.getOperateKey())) {
                    saveOrSubmitValidate();
                }
            }

            /**
             * 当前分录页签不存在明细数据时，提交报错提示：未有任何成本分摊数据，无效提交。
             */
            private void saveOrSubmitValidate() {
                ExtendedDataEntity[] dataEntities = this.getDataEntities();
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObject data = dataEntity.getDataEntity();
                    DynamicObjectCollection proCostAllDetails = data.getDynamicObjectCollection("procostalldetail");
                    // The flag turns true at the first row with at least one costsourceentity
                    // subrow, and the loop stops there; a null or empty collection does not count.
                    // With no procostalldetail rows at all, the flag stays false and the bill is
                    // rejected.
                    boolean hasFillCostDetail = false;
                    for (DynamicObject proCostDetail : proCostAllDetails) {
                        DynamicObjectCollection costDetails = proCostDetail.getDynamicObjectCollection("costsourceentity");
                        if (costDetails != null && costDetails.size() > 0) {
                            hasFillCostDetail = true;
                            break;
                        }
                    }
                    // The error is attached only to this bill's entity, so each bill in the batch
                    // is judged on its own rows.
                    if (!hasFillCostDetail) {
                        this.addErrorMessage(dataEntity, ResManager.loadKDString("未有任何成本分摊数据，无效提交。", "ProCostAllocationOp_0", "pmgt-pmco-opplugin", new Object[0]));
                    }
                }

            }

        });
    }

}
