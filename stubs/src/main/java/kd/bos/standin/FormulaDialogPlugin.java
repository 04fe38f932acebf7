// Stand-in for the host platform's formula editor (a form's "fexpression" field): shows the "formula" parameter; OK returns the formula.
// The return data is the CRFormula JSON: the expression, and its description with each "treenodes" variable named by its text
// (an empty string for an empty expression).
package kd.bos.standin;

import java.util.EventObject;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.botp.CRFormula;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

public class FormulaDialogPlugin extends AbstractFormPlugin {
    @Override
    public void registerListener(EventObject e) {
        addClickListeners("btnok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        String json = getView().getFormShowParameter().getCustomParam("formula");
        if (StringUtils.isNotBlank(json)) {
            getModel().setValue("fexpression", SerializationUtils.fromJsonString(json, CRFormula.class).getExpression());
        }
    }

    @Override
    public void click(EventObject evt) {
        if (!"btnok".equals(((Control) evt.getSource()).getKey())) {
            return;
        }
        String expression = (String) getModel().getValue("fexpression");
        if (StringUtils.isBlank(expression)) {
            getView().returnDataToParent("");
        } else {
            CRFormula formula = new CRFormula();
            formula.setExpression(expression);
            formula.setExprDesc(describe(expression));
            getView().returnDataToParent(SerializationUtils.toJsonString(formula));
        }
        getView().close();
    }

    private String describe(String expression) {
        String json = getView().getFormShowParameter().getCustomParam("treenodes");
        List<TreeNode> nodes = json == null ? null : SerializationUtils.fromJsonString(json, TreeNode.class).getChildren();
        String desc = expression;
        for (TreeNode node : nodes == null ? List.<TreeNode>of() : nodes) {
            desc = desc.replaceAll("\\b" + Pattern.quote(node.getId()) + "\\b", Matcher.quoteReplacement(node.getText()));
        }
        return desc;
    }
}
