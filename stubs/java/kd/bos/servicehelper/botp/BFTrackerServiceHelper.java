// Stand-in of the platform (kd.bos) for running the plugins here: links from source bills to downstream bills (seeded by the host's part).
package kd.bos.servicehelper.botp;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class BFTrackerServiceHelper {
    private static final Map<String, Map<Long, Map<String, HashSet<Long>>>> LINKS = new HashMap<>();

    /** Target entity to target bill ids, for the given source bills; empty when none. */
    public static Map<String, HashSet<Long>> findTargetBills(String srcEntityNumber, Long[] billIds) {
        Map<String, HashSet<Long>> out = new HashMap<>();
        Map<Long, Map<String, HashSet<Long>>> bySource = LINKS.get(srcEntityNumber);
        if (bySource == null || billIds == null) {
            return out;
        }
        for (Long billId : billIds) {
            Map<String, HashSet<Long>> targets = billId == null ? null : bySource.get(billId);
            if (targets != null) {
                for (Map.Entry<String, HashSet<Long>> e : targets.entrySet()) {
                    out.computeIfAbsent(e.getKey(), k -> new HashSet<>()).addAll(e.getValue());
                }
            }
        }
        return out;
    }

    /** Stand-in internal: the source bill has these downstream bills of the target entity. */
    public static void setTargets(String srcEntity, Long billId, String targetEntity, Long... ids) {
        LINKS.computeIfAbsent(srcEntity, k -> new HashMap<>())
                .computeIfAbsent(billId, k -> new HashMap<>())
                .computeIfAbsent(targetEntity, k -> new HashSet<>())
                .addAll(Arrays.asList(ids));
    }

    /** Stand-in internal. */
    public static void reset() {
        LINKS.clear();
    }
}
