// Stand-in of the platform (kd.bos) for running the plugins here: the files of attachment panels, per form, bill and panel.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AttachmentServiceHelper {
    private static final Map<String, List<Map<String, Object>>> FILES = new HashMap<>();

    /** Stand-in internal: copies of the attachments (maps with "name", "url") of a panel; empty when none. */
    public static List<Map<String, Object>> getAttachments(String formId, Object pk, String panelKey) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> a : FILES.getOrDefault(key(formId, pk, panelKey), new ArrayList<>())) {
            out.add(new LinkedHashMap<>(a));
        }
        return out;
    }

    /** Stand-in internal: adds one attachment to a panel. */
    public static void upload(String formId, Object pk, String panelKey, Map<String, Object> attachment) {
        FILES.computeIfAbsent(key(formId, pk, panelKey), k -> new ArrayList<>()).add(new LinkedHashMap<>(attachment));
    }

    /** Stand-in internal. */
    public static void reset() {
        FILES.clear();
    }

    private static String key(String formId, Object pk, String panelKey) {
        return formId + "|" + Store.key(pk) + "|" + panelKey;
    }
}
