// Stand-in of the platform (kd.bos) for running the plugins here: coding rules (numbers seeded by the host's part).
package kd.bos.servicehelper.coderule;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;

import java.util.HashMap;
import java.util.Map;

public class CodeRuleServiceHelper {
    private static final Map<String, String> NUMBERS = new HashMap<>();

    /** The rule of the entity, or null when none is seeded. */
    public static CodeRuleInfo getCodeRule(String entity, DynamicObject data, String orgId) {
        String number = NUMBERS.get(entity);
        return number == null ? null : new CodeRuleInfo(number);
    }

    public static String getNumber(CodeRuleInfo rule, DynamicObject data) {
        return rule == null ? null : rule.getNumber();
    }

    /** Stand-in internal: the number the entity's rule gives; null = no rule. */
    public static void setNumber(String entity, String number) {
        if (number == null) {
            NUMBERS.remove(entity);
        } else {
            NUMBERS.put(entity, number);
        }
    }

    /** Stand-in internal. */
    public static void reset() {
        NUMBERS.clear();
    }
}
