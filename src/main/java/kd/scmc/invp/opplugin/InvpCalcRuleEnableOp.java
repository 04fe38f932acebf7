/*
 * Registers InvpCalcRuleEnableValidator on the operation this plugin is bound to, so that
 * validator's checks run on the operation's data; nothing else is added.
 */
package kd.scmc.invp.opplugin;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.scmc.invp.validator.InvpCalcRuleEnableValidator;

public class InvpCalcRuleEnableOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new InvpCalcRuleEnableValidator());
    }
}
