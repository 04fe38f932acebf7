/*
 * Checks the expression typed into the rule editor when OK is clicked: a blank expression passes,
 * while one that fails to parse, or whose variables include root or which parses to a named
 * expression, cancels the click with an error notification.
 */
package kd.scmc.invp.formplugin;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.formula.FormulaEngine;
import kd.bos.formula.excel.Expr;
import kd.bos.formula.excel.NamedExpr;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.ObjectUtils;

public class InvpCalcRuleFormPlugin extends AbstractFormPlugin {

    private static final Log logger = LogFactory.getLog(InvpCalcRuleFormPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        this.addClickListeners("btnok");
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);

        Control ctlSource = (Control) evt.getSource();
        String key = ctlSource.getKey();

        // A false result and any exception thrown while parsing show the same message and cancel
        // the click; only the exception is logged.
        if ("btnok".equalsIgnoreCase(key)) {
            try {
                if (!validate()) {
                    this.getView().showErrorNotification(ResManager.loadKDString("表达式解析失败，请检查表达式内容是否正确。", "InvpCalcRuleFormPlugin_0", "scmc-invp-form", new Object[0]));
                    evt.setCancel(true);
                }
            } catch (Exception e) {
                logger.error("表达式错误。", e);
                this.getView().showErrorNotification(ResManager.loadKDString("表达式解析失败，请检查表达式内容是否正确。", "InvpCalcRuleFormPlugin_0", "scmc-invp-form", new Object[0]));
                evt.setCancel(true);
            }
        }

    }

    private boolean validate() {
        IDataModel model = this.getModel();

        String formula = (String) model.getValue("fexpression");
        if (StringUtils.isBlank(formula)) {
            return true;
        }

        // parseFormula throws on bad syntax, which beforeClick catches.
        Expr expr = FormulaEngine.parseFormula(formula);

        String[] vars = FormulaEngine.extractVariables(formula);
        // 表达式中不允许直接引用根节点或使用命名表达式
        if (ObjectUtils.isNotEmpty(vars) && (ArrayUtils.contains(vars, "root") || expr instanceof NamedExpr)) {
            return false;
        }

        return true;
    }

}
