/*
 * Blocks deletion of each schedule scheme whose enable field is "1", adding a per-row error that
 * names the scheme by number; other rows pass.
 */
package kd.scmc.invp.validator;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * @描述: 定时任务方案-删除校验器：启用中的方案不能删除
 */
public class InvpScheduleSchemeDelValidator extends AbstractValidator {

	@Override
	public Set<String> preparePropertys() {
		// number feeds the message and enable feeds the check, so both must be loaded.
		Set<String> fields = super.preparePropertys();
		fields.add("number");
		fields.add("enable");
		return fields;
	}

	@Override
	public void validate() {
		for (ExtendedDataEntity dataEntity : this.dataEntities) {
			DynamicObject scheme = dataEntity.getDataEntity();
			// Only the exact string "1" blocks; any other or empty value lets the deletion
			// through.
			if ("1".equals(scheme.getString("enable"))) {
				this.addErrorMessage(dataEntity, ResManager.loadKDString("定时任务方案“{0}”已启用，请先禁用再删除。",
						"InvpScheduleSchemeDelValidator_0", "scmc-invp-form", new Object[]{scheme.getString("number")}));
			}
		}
	}
}
