// Stand-in of the platform (kd.bos) for running the plugins here: a query filter; and/or add to this filter and return it.
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> nests = new ArrayList<>();
    private final List<Boolean> nestIsAnd = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter and(QFilter filter) {
        nests.add(filter);
        nestIsAnd.add(Boolean.TRUE);
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(filter);
        nestIsAnd.add(Boolean.FALSE);
        return this;
    }

    /** This filter, with its and/or parts, as an array. */
    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    /**
     * Stand-in internal: the filter as an OR of AND-groups of single conditions, read left to right:
     * A.and(B).or(C) is (A and B) or C.
     */
    public List<List<QFilter>> toDnf() {
        List<List<QFilter>> result = new ArrayList<>();
        result.add(new ArrayList<>(Collections.singletonList(new QFilter(property, cp, value))));
        for (int i = 0; i < nests.size(); i++) {
            List<List<QFilter>> nested = nests.get(i).toDnf();
            if (nestIsAnd.get(i)) {
                result = cross(result, nested);
            } else {
                result.addAll(nested);
            }
        }
        return result;
    }

    /** Stand-in internal: every AND-group of a with every AND-group of b. */
    public static List<List<QFilter>> cross(List<List<QFilter>> a, List<List<QFilter>> b) {
        List<List<QFilter>> out = new ArrayList<>();
        for (List<QFilter> x : a) {
            for (List<QFilter> y : b) {
                List<QFilter> both = new ArrayList<>(x);
                both.addAll(y);
                out.add(both);
            }
        }
        return out;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(property + " " + cp + " " + value);
        for (int i = 0; i < nests.size(); i++) {
            sb.append(nestIsAnd.get(i) ? " and (" : " or (").append(nests.get(i)).append(')');
        }
        return sb.toString();
    }
}
