/*
 * Contract for one step of an inventory plan calculation: it takes the shared context and returns
 * the step's result.
 */
package kd.scmc.invp.business.step;

import kd.scmc.invp.business.pojo.InvPlanContext;
import kd.scmc.invp.business.pojo.InvPlanStepResult;

/**
 * 库存计划计算步骤。The executor creates each step by its registered class name, so an
 * implementation needs a public no-argument constructor.
 */
public interface IInvPlanStep {

    InvPlanStepResult execute(InvPlanContext ctx);
}
