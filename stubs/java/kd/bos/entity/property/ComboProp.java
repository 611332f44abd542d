// Stand-in of the platform (kd.bos) for running the plugins here: a combo field with its items.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

import java.util.LinkedHashMap;
import java.util.Map;

public class ComboProp extends DynamicProperty {
    private final Map<String, String> items = new LinkedHashMap<>();

    public ComboProp(String name) {
        super(name, "combo");
    }

    /** The caption of an item value, or null. */
    public String getItemByName(String value) {
        return items.get(value);
    }

    /** Stand-in internal: the items, value to caption. */
    public Map<String, String> getItems() {
        return items;
    }
}
