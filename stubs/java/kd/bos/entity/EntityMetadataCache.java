// Stand-in of the platform (kd.bos) for running the plugins here: reads classpath metadata/<id>.json into entity types and caches them.
package kd.bos.entity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.ComboProp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Each entity id is read once: the JSON becomes a MainEntityType whose properties are a pk "id"
 * first, an integer "seq" in each entry row type, then the declared fields and the entries, which
 * are built the same way. Each type is kept in a static map shared by all callers, so later calls
 * get the cached object. Defaults come from the field kind: decimal "1.5" gives 1.5, and a boolean
 * is true only for "true" or "1".
 */
public class EntityMetadataCache {
    private static final Map<String, MainEntityType> CACHE = new ConcurrentHashMap<>();

    /** The type of an entity or form; throws IllegalArgumentException when there is no metadata file. */
    public static MainEntityType getDataEntityType(String entityNumber) {
        MainEntityType type = CACHE.get(entityNumber);
        if (type == null) {
            type = read(entityNumber);
            CACHE.put(entityNumber, type);
        }
        return type;
    }

    /** Stand-in internal: true when metadata/<id>.json is on the classpath. */
    public static boolean exists(String entityNumber) {
        return CACHE.containsKey(entityNumber) || resource(entityNumber) != null;
    }

    private static InputStream resource(String id) {
        return Thread.currentThread().getContextClassLoader().getResourceAsStream("metadata/" + id + ".json");
    }

    private static MainEntityType read(String id) {
        String text;
        try (InputStream in = resource(id)) {
            if (in == null) {
                throw new IllegalArgumentException("No metadata file metadata/" + id + ".json on the classpath");
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            text = new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read metadata of " + id, e);
        }
        JSONObject json = JSON.parseObject(text, Feature.OrderedField);
        MainEntityType type = new MainEntityType(id, json);
        type.setTable(json.getString("table"));
        fill(type, json, false);
        return type;
    }

    private static void fill(DynamicObjectType type, JSONObject json, boolean entry) {
        type.addProperty(pk());
        if (entry) {
            type.addProperty(simple("seq", "integer"));
        }
        JSONObject fields = json.getJSONObject("fields");
        if (fields != null) {
            for (String name : fields.keySet()) {
                Object spec = fields.get(name);
                type.addProperty(field(type, name, spec));
            }
        }
        JSONObject entries = json.getJSONObject("entries");
        if (entries != null) {
            for (String name : entries.keySet()) {
                JSONObject e = entries.getJSONObject(name);
                DynamicObjectType item = new DynamicObjectType(name, type, true);
                item.setTable(e.getString("table"));
                DynamicProperty p = new DynamicProperty(name, "entry");
                p.setGrid(e.getString("grid"));
                p.setItemType(item);
                type.addProperty(p);
                fill(item, e, true);
            }
        }
    }

    private static DynamicProperty pk() {
        DynamicProperty p = new DynamicProperty("id", "pk");
        p.setDefault(0L);
        p.setColumn("fid");
        return p;
    }

    private static DynamicProperty simple(String name, String kind) {
        DynamicProperty p = new DynamicProperty(name, kind);
        p.setDefault(defaultOf(kind, null));
        return p;
    }

    private static DynamicProperty field(DynamicObjectType owner, String name, Object spec) {
        if (!(spec instanceof JSONObject)) {
            return simple(name, String.valueOf(spec));
        }
        JSONObject s = (JSONObject) spec;
        String kind = s.getString("type");
        DynamicProperty p;
        if ("combo".equals(kind)) {
            ComboProp combo = new ComboProp(name);
            JSONObject items = s.getJSONObject("items");
            if (items != null) {
                for (String k : items.keySet()) {
                    combo.getItems().put(k, items.getString(k));
                }
            }
            p = combo;
        } else {
            p = new DynamicProperty(name, kind);
        }
        p.setRefEntity(s.getString("ref"));
        p.setColumn(s.getString("column"));
        p.setDefault(defaultOf(kind, s.get("default")));
        if ("multibasedata".equals(kind)) {
            DynamicObjectType item = new DynamicObjectType(name, owner, false);
            item.addProperty(pk());
            DynamicProperty ref = new DynamicProperty("fbasedataid", "basedata");
            ref.setRefEntity(p.getRefEntity());
            item.addProperty(ref);
            item.addProperty(simple("fpkid", "long"));
            p.setItemType(item);
        }
        return p;
    }

    private static Object defaultOf(String kind, Object given) {
        switch (kind) {
            case "decimal":
                return given == null ? BigDecimal.ZERO : new BigDecimal(String.valueOf(given));
            case "boolean":
                return given != null && ("true".equals(String.valueOf(given)) || "1".equals(String.valueOf(given)));
            case "integer":
                return given == null ? 0 : Integer.parseInt(String.valueOf(given));
            case "long":
                return given == null ? 0L : Long.parseLong(String.valueOf(given));
            case "text":
            case "combo":
                return given == null ? "" : String.valueOf(given);
            default:
                return null;
        }
    }
}
