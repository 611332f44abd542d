// Stand-in of the platform (kd.bos) for running the plugins here: the type of an entity or form, read from its metadata JSON.
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Answers plugin lists, controls, current-org fields and operations from the parsed metadata map
 * kept beside the built type. A missing or non-list plugins entry gives an empty list, and a
 * missing operation gives null. Controls list fields in property order, with each grid followed by
 * its rows' fields and the pk and entry seq skipped. The metadata "controls" are added last and
 * replace any control with the same key.
 */
public class MainEntityType extends DynamicObjectType {
    private final Map<String, Object> meta;

    public MainEntityType(String name, Map<String, Object> meta) {
        super(name);
        this.meta = meta;
    }

    public List<String> getPlugins() {
        return strings(meta.get("plugins"));
    }

    public List<String> getListPlugins() {
        return strings(meta.get("listPlugins"));
    }

    /** Control key to control type: field controls, entry grids (with sub-entries), then the "controls" of the metadata. */
    public Map<String, String> getControls() {
        Map<String, String> controls = new LinkedHashMap<>();
        addControls(this, controls);
        Object extra = meta.get("controls");
        if (extra instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) extra).entrySet()) {
                controls.put(String.valueOf(e.getKey()), String.valueOf(e.getValue()));
            }
        }
        return controls;
    }

    /** The header fields whose metadata default is the current org ("default": "currentorg"). */
    public List<String> getCurrentOrgFields() {
        List<String> out = new ArrayList<>();
        Object fields = meta.get("fields");
        if (fields instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) fields).entrySet()) {
                if (e.getValue() instanceof Map && "currentorg".equals(((Map<?, ?>) e.getValue()).get("default"))) {
                    out.add(String.valueOf(e.getKey()));
                }
            }
        }
        return out;
    }

    /** The metadata of an operation key, or null. */
    @SuppressWarnings("unchecked")
    public Map<String, Object> getOperation(String key) {
        Object ops = meta.get("operations");
        if (!(ops instanceof Map)) {
            return null;
        }
        Object op = ((Map<String, Object>) ops).get(key);
        return op instanceof Map ? (Map<String, Object>) op : null;
    }

    private static void addControls(DynamicObjectType type, Map<String, String> controls) {
        for (DynamicProperty p : type.getProperties()) {
            switch (p.getType()) {
                case "pk":
                    break;
                case "entry":
                    controls.put(p.getName(), p.getGrid() == null ? "EntryGrid" : p.getGrid());
                    addControls(p.getItemType(), controls);
                    break;
                case "basedata":
                case "multibasedata":
                    controls.put(p.getName(), "BasedataEdit");
                    break;
                case "org":
                    controls.put(p.getName(), "OrgEdit");
                    break;
                case "date":
                    controls.put(p.getName(), "DateEdit");
                    break;
                case "combo":
                    controls.put(p.getName(), "ComboEdit");
                    break;
                default:
                    if (!(type.isEntry() && "seq".equals(p.getName()))) {
                        controls.put(p.getName(), "FieldEdit");
                    }
            }
        }
    }

    private static List<String> strings(Object v) {
        if (!(v instanceof List)) {
            return Collections.emptyList();
        }
        List<String> out = new ArrayList<>();
        for (Object o : (List<?>) v) {
            out.add(String.valueOf(o));
        }
        return out;
    }
}
