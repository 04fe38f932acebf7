// Stand-in for the host platform's metadata cache: reads one JSON file per entity from metadata/ on the class path.
package kd.bos.entity;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BillStatusProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.MaterielProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.KDBizException;

/**
 * A metadata file holds {"name", "displayName", "table", "pk": "string"?, "fields": {...}, "entries": {...}}
 * and whatever forms and operations read. A field is "kind[:entity][|caption]" or an object
 * {"type": "kind[:entity]", "name": caption, "column", "default" (a reference's: a key or "currentorg"), "table" (of a multi-select reference)}.
 * Kinds: text, integer, long, decimal, boolean, date, combo, billstatus,
 * basedata, material, mulbasedata, itemclass (a reference whose entity is the value of "typeField"). Columns default to F + upper-case key (F...ID for a reference).
 */
public class EntityMetadataCache {
    private static final String FOLDER = "metadata/";
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    public static MainEntityType getDataEntityType(String name) {
        MainEntityType type = TYPES.get(name);
        if (type == null) {
            type = read(name);
            TYPES.put(name, type);
        }
        return type;
    }

    public static boolean exists(String name) {
        return TYPES.containsKey(name) || EntityMetadataCache.class.getClassLoader().getResource(FOLDER + name + ".json") != null;
    }

    private static MainEntityType read(String name) {
        try (InputStream in = EntityMetadataCache.class.getClassLoader().getResourceAsStream(FOLDER + name + ".json")) {
            if (in == null) {
                throw new KDBizException("No metadata for entity " + name);
            }
            JSONObject json = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            MainEntityType type = new MainEntityType(name);
            type.setMetadata(json);
            type.setDisplayName(new LocaleString(json.getString("displayName") == null ? name : json.getString("displayName")));
            type.setAlias(json.getString("table") == null ? "T_" + name.toUpperCase() : json.getString("table"));
            boolean stringKey = "string".equals(json.getString("pk"));
            type.setPrimaryKey("id", "FID", stringKey);
            fill(type, json, stringKey ? "text" : "long");
            return type;
        } catch (IOException e) {
            throw new KDBizException("Cannot read metadata of " + name + ": " + e.getMessage());
        }
    }

    /** A type no table holds (the rows of a report list): "fields" as in a metadata file, other values kept as given. */
    public static EntityType rowType(String name, JSONObject json) {
        EntityType type = new EntityType(name);
        type.setPrimaryKey("id", "FID", false);
        fill(type, json, "long");
        return type;
    }

    private static void fill(EntityType type, JSONObject json, String pkKind) {
        DynamicProperty pk = new DynamicProperty();
        pk.setName(type.getPrimaryKeyName());
        pk.setAlias(type.getPrimaryKeyColumn());
        pk.setKind(pkKind);
        type.addProperty(pk);
        if (type.getParent() != null) {
            type.addProperty(field(type, "seq", "integer"));
        }
        JSONObject fields = json.getJSONObject("fields");
        if (fields != null) {
            for (String key : fields.keySet()) {
                type.addProperty(field(type, key, fields.get(key)));
            }
        }
        JSONObject entries = json.getJSONObject("entries");
        if (entries != null) {
            for (String key : entries.keySet()) {
                JSONObject entryJson = entries.getJSONObject(key);
                EntityType entry = new EntityType(key);
                entry.setDisplayName(new LocaleString(entryJson.getString("displayName") == null ? key : entryJson.getString("displayName")));
                entry.setAlias(entryJson.getString("table") == null ? type.getAlias() + "_" + key.toUpperCase() : entryJson.getString("table"));
                boolean sub = type.getParent() != null;
                entry.setPrimaryKey("id", sub ? "FDETAILID" : "FENTRYID", false);
                entry.setParent(type, sub ? "FENTRYID" : "FID");
                fill(entry, entryJson, "long");
                EntryProp prop = new EntryProp();
                prop.setName(key);
                prop.setDisplayName(entry.getDisplayName());
                prop.setItemType(entry);
                type.addProperty(prop);
            }
        }
    }

    private static DynamicProperty field(EntityType owner, String key, Object spec) {
        JSONObject json = spec instanceof JSONObject ? (JSONObject) spec : new JSONObject();
        String text = spec instanceof String ? (String) spec : json.getString("type");
        String caption = json.getString("name");
        int bar = text.indexOf('|');
        if (bar >= 0) {
            caption = text.substring(bar + 1);
            text = text.substring(0, bar);
        }
        String kind = text;
        String entity = null;
        int colon = text.indexOf(':');
        if (colon >= 0) {
            kind = text.substring(0, colon);
            entity = text.substring(colon + 1);
        }
        DynamicProperty prop;
        switch (kind) {
            case "basedata":
            case "material":
                BasedataProp ref = "material".equals(kind) ? new MaterielProp() : new BasedataProp();
                ref.setBaseEntityId(entity == null ? "bd_material" : entity);
                prop = ref;
                break;
            case "itemclass":
                ItemClassProp dynamicRef = new ItemClassProp();
                dynamicRef.setTypePropName(json.getString("typeField"));
                prop = dynamicRef;
                break;
            case "mulbasedata":
                MulBasedataProp mul = new MulBasedataProp();
                mul.setBaseEntityId(entity);
                EntityType item = new EntityType(key);
                item.setAlias(json.getString("table") == null ? owner.getAlias() + "_" + key.toUpperCase() : json.getString("table"));
                item.setPrimaryKey("pkid", "FPKID", false);
                item.setParent(owner, "FID");
                DynamicProperty itemPk = new DynamicProperty();
                itemPk.setName("pkid");
                itemPk.setAlias("FPKID");
                itemPk.setKind("long");
                item.addProperty(itemPk);
                BasedataProp target = new BasedataProp();
                target.setName("fbasedataid");
                target.setAlias("FBASEDATAID");
                target.setBaseEntityId(entity);
                item.addProperty(target);
                mul.setItemType(item);
                prop = mul;
                break;
            case "combo":
                prop = new ComboProp();
                break;
            case "billstatus":
                prop = new BillStatusProp();
                break;
            default:
                prop = new FieldProp();
                prop.setKind(kind);
        }
        prop.setName(key);
        if (caption != null) {
            prop.setDisplayName(new LocaleString(caption));
        }
        String column = json.getString("column");
        prop.setAlias(column != null ? column : "F" + key.toUpperCase() + (prop instanceof BasedataProp ? "ID" : ""));
        if (json.containsKey("default")) {
            prop.setDefaultValue(json.get("default"));
        }
        return prop;
    }

    /** The keys of every entity with a metadata file on the class path. */
    public static Set<String> allNames() {
        Set<String> names = new TreeSet<>();
        try {
            Enumeration<URL> folders = EntityMetadataCache.class.getClassLoader().getResources(FOLDER);
            while (folders.hasMoreElements()) {
                String[] files = new File(folders.nextElement().toURI()).list();
                for (String file : files == null ? new String[0] : files) {
                    if (file.endsWith(".json")) {
                        names.add(file.substring(0, file.length() - 5));
                    }
                }
            }
        } catch (Exception e) {
            throw new KDBizException("Cannot list metadata: " + e.getMessage());
        }
        return names;
    }

    /** Every type of an entity with its entries and multi-select link types, for the store's tables. */
    public static java.util.List<DynamicObjectType> tableTypes(DynamicObjectType type) {
        java.util.List<DynamicObjectType> types = new java.util.ArrayList<>();
        types.add(type);
        for (DynamicProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                types.addAll(tableTypes(((EntryProp) p).getDynamicCollectionItemPropertyType()));
            } else if (p instanceof MulBasedataProp) {
                types.add(((MulBasedataProp) p).getDynamicCollectionItemPropertyType());
            }
        }
        return types;
    }
}
