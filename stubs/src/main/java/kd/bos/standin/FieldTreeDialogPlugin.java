// Stand-in for the host platform's field-tree dialog: offers the nodes of its "treenodes" parameter; OK returns the chosen one.
// The user puts the chosen node's id in "nodeid" and clicks "btnok". Return data: the node id when "returnid" is set,
// else a JSON array [{id, text}].
package kd.bos.standin;

import java.util.EventObject;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

public class FieldTreeDialogPlugin extends AbstractFormPlugin {
    @Override
    public void registerListener(EventObject e) {
        addClickListeners("btnok");
    }

    @Override
    public void click(EventObject evt) {
        if (!"btnok".equals(((Control) evt.getSource()).getKey())) {
            return;
        }
        String json = getView().getFormShowParameter().getCustomParam("treenodes");
        TreeNode node = SerializationUtils.fromJsonString(json, TreeNode.class).getTreeNode((String) getModel().getValue("nodeid"));
        if (node == null) {
            getView().showTipNotification("请选择一个节点。");
            return;
        }
        if (Boolean.TRUE.equals(getView().getFormShowParameter().getCustomParam("returnid"))) {
            getView().returnDataToParent(node.getId());
        } else {
            JSONObject chosen = new JSONObject();
            chosen.put("id", node.getId());
            chosen.put("text", node.getText());
            JSONArray data = new JSONArray();
            data.add(chosen);
            getView().returnDataToParent(data.toJSONString());
        }
        getView().close();
    }
}
