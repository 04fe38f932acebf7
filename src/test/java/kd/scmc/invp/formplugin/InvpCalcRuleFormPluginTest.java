/*
 * Checks the OK button of the formula dialog invp_calcruleform. An expression that fails to parse,
 * or one that uses root, keeps the dialog open and adds a message. A good expression closes the
 * dialog and returns a CRCondition serialized as JSON holding the expression unchanged.
 */
package kd.scmc.invp.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.botp.CRCondition;
import kd.bos.standin.FormView;
import kd.bos.standin.Store;

class InvpCalcRuleFormPluginTest {
    @Test
    void okRefusesAnExpressionThatDoesNotParseOrNamesTheRootAndAcceptsAGoodOne() {
        Store.get().clear();
        FormView dialog = FormView.open("invp_calcruleform");
        dialog.setValue("fexpression", "a1a +* 2");
        dialog.click("btnok");
        dialog.setValue("fexpression", "root + 1");
        dialog.click("btnok");
        assertFalse(dialog.isClosed());
        // One message is added per refused click; the second one, for "root + 1", is the
        // parse-failure text.
        assertEquals(2, dialog.getMessages().size());
        assertEquals("表达式解析失败，请检查表达式内容是否正确。", dialog.getMessages().get(1));

        dialog.setValue("fexpression", "ROUND(a1a * 2, 0)");
        dialog.click("btnok");
        assertTrue(dialog.isClosed());
        assertEquals("ROUND(a1a * 2, 0)",
                SerializationUtils.fromJsonString((String) dialog.getReturnData(), CRCondition.class).getExpression());
    }
}
