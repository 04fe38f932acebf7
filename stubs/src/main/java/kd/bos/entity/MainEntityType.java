// Stand-in for the host platform's main entity type, read from its metadata file (see EntityMetadataCache).
package kd.bos.entity;

import com.alibaba.fastjson.JSONObject;

public class MainEntityType extends EntityType {
    private JSONObject metadata = new JSONObject();

    public MainEntityType(String name) {
        super(name);
    }

    public String getDBRouteKey() {
        return metadata.getString("dbRoute") == null ? "scm" : metadata.getString("dbRoute");
    }

    /** The whole metadata file: forms, operations and the rest that the stand-in reads. */
    public JSONObject getMetadata() {
        return metadata;
    }

    public void setMetadata(JSONObject metadata) {
        this.metadata = metadata;
    }
}
