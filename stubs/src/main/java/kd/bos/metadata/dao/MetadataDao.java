// Stand-in for the host platform's metadata store: a form's design items, read from the "form" part of its metadata file.
package kd.bos.metadata.dao;

import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.container.FieldsetPanelAp;

public class MetadataDao {
    /** The metadata id of a form or entity: its number, when a metadata file names it. */
    public static String getIdByNumber(String number, MetaCategory category) {
        return EntityMetadataCache.exists(number) ? number : null;
    }

    /** Form metadata: one item per control the "form" part declares; fieldsets list their items. */
    public static Object readRuntimeMeta(String id, MetaCategory category) {
        JSONObject form = EntityMetadataCache.getDataEntityType(id).getMetadata().getJSONObject("form");
        FormMetadata metadata = new FormMetadata();
        JSONObject controls = form == null ? null : form.getJSONObject("controls");
        if (controls != null) {
            for (String key : controls.keySet()) {
                JSONObject spec = controls.getJSONObject(key);
                ControlAp<?> ap;
                if ("fieldset".equals(spec.getString("type"))) {
                    FieldsetPanelAp fieldset = new FieldsetPanelAp();
                    List<String> items = spec.getJSONArray("items").toJavaList(String.class);
                    for (String item : items) {
                        ControlAp<Object> itemAp = new ControlAp<>();
                        itemAp.setKey(item);
                        fieldset.getItems().add(itemAp);
                    }
                    ap = fieldset;
                } else {
                    ap = new ControlAp<>();
                }
                ap.setKey(key);
                metadata.getItems().add(ap);
            }
        }
        return metadata;
    }
}
