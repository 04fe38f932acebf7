/*
 * Checks the enable operation on invp_calrulecfg: a rule is refused when an enabled rule, or
 * another rule in the same batch, has the same createorg, dimension and plantype, and the rest are
 * enabled. rule() builds an unsaved, disabled rule; IN_BATCH and EXISTS are the exact messages the
 * test expects.
 */
package kd.scmc.invp.opplugin;

import static kd.scmc.invp.OpTestData.create;
import static kd.scmc.invp.OpTestData.errors;
import static kd.scmc.invp.OpTestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.standin.Store;

class InvpCalcRuleEnableOpTest {

    private static final String IN_BATCH = "不能同时启用多个方案（“创建组织”、“计划类型”、“水位维度”都相同）。";
    private static final String EXISTS = "方案已存在（“创建组织”、“计划类型”、“水位维度”都相同，且使用状态为“可用”），无法启用。";

    private static DynamicObject rule(String number, DynamicObject org, DynamicObject dim, String planType) {
        return create("invp_calrulecfg", "number", number, "createorg", org, "dimension", dim, "plantype", planType, "enable", "0");
    }

    /** Only enabled rows with the same org, dimension and plan type as one of the batch block it (the or-of-ands query). */
    @Test
    void enablesOnlyARuleThatNoEnabledRuleOrBatchMateShares() {
        Store.get().clear();
        DynamicObject org = save("bos_org", "number", "O1");
        DynamicObject otherOrg = save("bos_org", "number", "O2");
        DynamicObject dim1 = save("msplan_plan_dimension", "number", "D1");
        DynamicObject dim2 = save("msplan_plan_dimension", "number", "D2");
        // ON and ON2 are saved without an enable value, and the final query counts them as
        // enabled, so they are the existing rules that can block.
        save("invp_calrulecfg", "number", "ON", "createorg", org, "dimension", dim1, "plantype", "A");
        save("invp_calrulecfg", "number", "ON2", "createorg", otherOrg, "dimension", dim2, "plantype", "A");
        DynamicObject off = save("invp_calrulecfg", "number", "OFF", "createorg", org, "dimension", dim2, "plantype", "A", "enable", "0");
        DynamicObject twin1 = rule("T1", org, dim2, "B");
        DynamicObject twin2 = rule("T2", org, dim2, "B");
        DynamicObject same = rule("SAME", org, dim1, "A");

        // Trace: OFF (O1, D2, A) differs from ON in dimension and from ON2 in org, so it is
        // enabled; T1 and T2 (O1, D2, B) match each other and both get IN_BATCH; SAME (O1, D1, A)
        // matches ON and gets EXISTS. A rule is blocked only when all three values match.
        Map<Object, String> errors = errors(OperationServiceHelper.executeOperate("enable", "invp_calrulecfg",
                new Object[] {off, twin1, twin2, same}, null));

        assertEquals(Map.of(twin1.getPkValue(), IN_BATCH, twin2.getPkValue(), IN_BATCH, same.getPkValue(), EXISTS), errors);
        Set<String> enabled = new TreeSet<>();
        QueryServiceHelper.query("invp_calrulecfg", "number", new QFilter("enable", "=", "1").toArray())
                .forEach(row -> enabled.add(row.getString("number")));
        assertEquals(Set.of("OFF", "ON", "ON2"), enabled);
    }
}
