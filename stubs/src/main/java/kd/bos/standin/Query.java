// Stand-in query engine: loads an entity's objects, joins the entries a query names, filters, selects and orders in memory.
package kd.bos.standin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.orm.query.QFilter;

public final class Query {
    private final MainEntityType type;
    private final Map<String, String> normalized = new HashMap<>();
    private final Set<String> collections = new LinkedHashSet<>();

    private Query(String entity) {
        this.type = EntityMetadataCache.getDataEntityType(entity);
    }

    /** One selected column: a path or a literal, and its name in the result. */
    public static final class Column {
        public final String expr;
        public final String alias;
        final boolean literal;
        final Object value;

        Column(String expr, String alias) {
            this.expr = expr;
            this.alias = alias;
            String e = expr.trim();
            if (e.startsWith("'")) {
                literal = true;
                value = e.substring(1, e.length() - 1);
            } else if ("null".equalsIgnoreCase(e)) {
                literal = true;
                value = null;
            } else if (Values.isNumber(e)) {
                literal = true;
                value = e.contains(".") ? (Object) new java.math.BigDecimal(e) : (Object) Long.valueOf(e);
            } else {
                literal = false;
                value = null;
            }
        }
    }

    public static List<Column> parseSelect(String select) {
        List<Column> columns = new ArrayList<>();
        if (select == null || select.trim().isEmpty()) {
            return columns;
        }
        for (String item : select.split(",")) {
            String s = item.trim();
            if (s.isEmpty()) {
                continue;
            }
            String[] parts = s.split("\\s+");
            if (parts.length >= 3 && "as".equalsIgnoreCase(parts[parts.length - 2])) {
                columns.add(new Column(s.substring(0, s.toLowerCase().lastIndexOf(" as ")).trim(), parts[parts.length - 1]));
            } else if (parts.length >= 2 && !s.endsWith("'")) {
                columns.add(new Column(s.substring(0, s.lastIndexOf(parts[parts.length - 1])).trim(), parts[parts.length - 1]));
            } else {
                columns.add(new Column(s, s));
            }
        }
        return columns;
    }

    // ---------------------------------------------------------------- paths

    /** The full path of a property from the header: implicit entry names put in, "x_id" read as "x.id". */
    private String normalize(String path) {
        String done = normalized.get(path);
        if (done != null) {
            return done;
        }
        List<String> out = new ArrayList<>();
        DynamicObjectType t = type;
        String[] segs = path.split("\\.");
        for (int i = 0; i < segs.length; i++) {
            String s = segs[i];
            if (t == null) {
                throw new IllegalArgumentException("No field '" + s + "' in " + String.join(".", out) + " of " + type.getName());
            }
            DynamicProperty p = t.getProperty(s);
            if (p == null && s.endsWith("_id") && t.getProperty(s.substring(0, s.length() - 3)) instanceof BasedataProp) {
                p = t.getProperty(s.substring(0, s.length() - 3));
                out.add(p.getName());
                t = refType((BasedataProp) p);
                s = t == null ? "id" : t.getPrimaryKeyName();
                p = t == null ? null : t.getProperty(s);
            } else if (p == null && i == 0) {
                List<String> entryPath = new ArrayList<>();
                DynamicObjectType owner = findEntryOwning(t, s, entryPath);
                if (owner != null) {
                    String prefix = "";
                    for (String e : entryPath) {
                        out.add(e);
                        prefix = prefix.isEmpty() ? e : prefix + "." + e;
                        collections.add(prefix);
                    }
                    t = owner;
                    p = t.getProperty(s);
                }
            }
            if (p == null) {
                throw new IllegalArgumentException("No field '" + s + "' in " + t.getName() + " of " + type.getName());
            }
            out.add(s);
            if (p instanceof EntryProp) {
                collections.add(String.join(".", out));
                t = ((EntryProp) p).getDynamicCollectionItemPropertyType();
            } else if (p instanceof MulBasedataProp) {
                collections.add(String.join(".", out));
                t = ((MulBasedataProp) p).getDynamicCollectionItemPropertyType();
                if (i + 1 == segs.length || t.getProperty(segs[i + 1]) == null) {
                    out.add("fbasedataid");
                    t = refType((BasedataProp) t.getProperty("fbasedataid"));
                }
            } else if (p instanceof BasedataProp) {
                t = refType((BasedataProp) p);
            } else {
                t = null;
            }
        }
        done = String.join(".", out);
        normalized.put(path, done);
        return done;
    }

    /**
     * Marks what objects loaded with a select list hold: the listed header fields, the entries one of whose fields is
     * listed (a bare entry key lists all its fields) with their listed fields, and each row's primary key and seq.
     * A blank list leaves the objects whole; an unknown field is refused.
     */
    public static List<DynamicObject> select(List<DynamicObject> objects, String entity, String select) {
        if (select == null || select.trim().isEmpty()) {
            return objects;
        }
        Query q = new Query(entity);
        Map<DynamicObjectType, Set<String>> held = new HashMap<>();
        held.put(q.type, new HashSet<>(List.of(q.type.getPrimaryKeyName())));
        for (String item : select.split(",")) {
            DynamicObjectType t = item.trim().isEmpty() ? null : q.type;
            String[] segs = t == null ? new String[0] : q.normalize(item.trim()).split("\\.");
            for (int i = 0; i < segs.length && t != null; i++) {
                held.get(t).add(segs[i]);
                DynamicProperty p = t.getProperty(segs[i]);
                t = p instanceof EntryProp ? ((EntryProp) p).getDynamicCollectionItemPropertyType() : null;
                if (t != null) {
                    Set<String> fields = held.computeIfAbsent(t, k -> new HashSet<>(List.of(k.getPrimaryKeyName(), "seq")));
                    if (i + 1 == segs.length) {
                        t.getProperties().forEach(f -> fields.add(f.getName()));
                    }
                }
            }
        }
        objects.forEach(o -> hold(o, held));
        return objects;
    }

    private static void hold(DynamicObject o, Map<DynamicObjectType, Set<String>> held) {
        Set<String> names = held.get(o.getDataEntityType());
        for (String name : names) {
            if (o.getDataEntityType().getProperty(name) instanceof EntryProp) {
                o.getDynamicObjectCollection(name).forEach(row -> hold(row, held));
            }
        }
        o.hold(names);
    }

    private static DynamicObjectType refType(BasedataProp p) {
        String base = p.getBaseEntityId();
        return base != null && EntityMetadataCache.exists(base) ? EntityMetadataCache.getDataEntityType(base) : null;
    }

    private static DynamicObjectType findEntryOwning(DynamicObjectType t, String field, List<String> path) {
        for (DynamicProperty p : t.getProperties()) {
            if (p instanceof EntryProp) {
                DynamicObjectType item = ((EntryProp) p).getDynamicCollectionItemPropertyType();
                path.add(p.getName());
                if (item.getProperty(field) != null) {
                    return item;
                }
                DynamicObjectType deeper = findEntryOwning(item, field, path);
                if (deeper != null) {
                    return deeper;
                }
                path.remove(path.size() - 1);
            }
        }
        return null;
    }

    private static Object resolve(DynamicObject header, Map<String, DynamicObject> binding, String path) {
        Object cur = header;
        String prefix = "";
        for (String seg : path.split("\\.")) {
            if (!(cur instanceof DynamicObject)) {
                return null;
            }
            DynamicObject o = (DynamicObject) cur;
            if (!o.containsProperty(seg)) {
                return null;
            }
            Object v = o.get(seg);
            prefix = prefix.isEmpty() ? seg : prefix + "." + seg;
            cur = v instanceof DynamicObjectCollection ? binding.get(prefix) : v;
        }
        return cur;
    }

    /** One binding per combination of rows of the named collections (an empty collection binds null). */
    private List<Map<String, DynamicObject>> bindings(DynamicObject header, Set<String> prefixes) {
        List<String> ordered = new ArrayList<>(prefixes);
        ordered.sort(Comparator.comparingInt(p -> p.split("\\.").length));
        List<Map<String, DynamicObject>> bindings = new ArrayList<>();
        bindings.add(new HashMap<>());
        for (String prefix : ordered) {
            List<Map<String, DynamicObject>> next = new ArrayList<>();
            for (Map<String, DynamicObject> b : bindings) {
                int dot = prefix.lastIndexOf('.');
                Object owner = dot < 0 ? header : resolve(header, b, prefix.substring(0, dot));
                Object rows = owner instanceof DynamicObject
                        ? ((DynamicObject) owner).get(prefix.substring(dot + 1)) : null;
                if (!(rows instanceof DynamicObjectCollection) || ((DynamicObjectCollection) rows).isEmpty()) {
                    Map<String, DynamicObject> nb = new HashMap<>(b);
                    nb.put(prefix, null);
                    next.add(nb);
                } else {
                    for (DynamicObject row : (DynamicObjectCollection) rows) {
                        Map<String, DynamicObject> nb = new HashMap<>(b);
                        nb.put(prefix, row);
                        next.add(nb);
                    }
                }
            }
            bindings = next;
        }
        return bindings;
    }

    private static boolean passes(QFilter[] filters, java.util.function.Function<String, Object> resolver) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !f.test(resolver)) {
                    return false;
                }
            }
        }
        return true;
    }

    private Set<String> filterPaths(QFilter[] filters) {
        Set<String> paths = new LinkedHashSet<>();
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null) {
                    f.collectProperties(paths);
                }
            }
        }
        return paths;
    }

    private List<DynamicObject> candidates() {
        return Store.get().load(type, null);
    }

    // ---------------------------------------------------------------- entry points

    /** Whole objects that have at least one joined row passing the filters, ordered by header fields. */
    public static List<DynamicObject> load(String entity, QFilter[] filters, String orderBy) {
        Query q = new Query(entity);
        Map<String, String> paths = new HashMap<>();
        for (String p : q.filterPaths(filters)) {
            paths.put(p, q.normalize(p));
        }
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject header : q.candidates()) {
            for (Map<String, DynamicObject> b : q.bindings(header, q.collections)) {
                if (passes(filters, p -> resolve(header, b, paths.computeIfAbsent(p, q::normalize)))) {
                    result.add(header);
                    break;
                }
            }
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            result.sort(q.order(orderBy, (o, path) -> resolve(o, new HashMap<>(), q.normalize(path))));
        }
        return result;
    }

    private <T> Comparator<T> order(String orderBy, java.util.function.BiFunction<T, String, Object> value) {
        Comparator<T> cmp = null;
        for (String item : orderBy.split(",")) {
            String[] parts = item.trim().split("\\s+");
            if (parts[0].isEmpty()) {
                continue;
            }
            boolean desc = parts.length > 1 && "desc".equalsIgnoreCase(parts[1]);
            Comparator<T> c = (a, b) -> Values.compare(value.apply(a, parts[0]), value.apply(b, parts[0]));
            c = desc ? c.reversed() : c;
            cmp = cmp == null ? c : cmp.thenComparing(c);
        }
        return cmp == null ? (a, b) -> 0 : cmp;
    }

    /** Flat rows: one per joined row of the selected entries, keyed by column alias. */
    public static List<Object[]> rows(String entity, List<Column> columns, QFilter[] filters, String orderBy, int top) {
        Query q = new Query(entity);
        Map<Column, String> colPaths = new HashMap<>();
        for (Column c : columns) {
            if (!c.literal) {
                colPaths.put(c, q.normalize(c.expr));
            }
        }
        Set<String> selectCollections = new LinkedHashSet<>(q.collections);
        if (orderBy != null) {
            for (String item : orderBy.split(",")) {
                String f = item.trim().split("\\s+")[0];
                if (!f.isEmpty() && columns.stream().noneMatch(c -> c.alias.equals(f))) {
                    q.normalize(f);
                }
            }
            selectCollections.addAll(q.collections);
        }
        Map<String, String> paths = new HashMap<>();
        for (String p : q.filterPaths(filters)) {
            paths.put(p, q.normalize(p));
        }
        boolean dedupe = !selectCollections.containsAll(q.collections);
        List<Object[]> out = new ArrayList<>();
        List<Map<String, DynamicObject>> outBindings = new ArrayList<>();
        List<DynamicObject> outHeaders = new ArrayList<>();
        for (DynamicObject header : q.candidates()) {
            Set<List<Object>> seen = new HashSet<>();
            for (Map<String, DynamicObject> b : q.bindings(header, q.collections)) {
                if (!passes(filters, p -> resolve(header, b, paths.computeIfAbsent(p, q::normalize)))) {
                    continue;
                }
                if (dedupe) {
                    List<Object> key = new ArrayList<>();
                    for (String c : selectCollections) {
                        key.add(b.get(c) == null ? null : System.identityHashCode(b.get(c)));
                    }
                    if (!seen.add(key)) {
                        continue;
                    }
                }
                Object[] row = new Object[columns.size()];
                for (int i = 0; i < columns.size(); i++) {
                    Column c = columns.get(i);
                    row[i] = c.literal ? c.value : Values.plain(resolve(header, b, colPaths.get(c)));
                }
                out.add(row);
                outBindings.add(b);
                outHeaders.add(header);
            }
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            List<Integer> idx = new ArrayList<>();
            for (int i = 0; i < out.size(); i++) {
                idx.add(i);
            }
            idx.sort(q.order(orderBy, (i, field) -> {
                for (int k = 0; k < columns.size(); k++) {
                    if (columns.get(k).alias.equals(field)) {
                        return out.get(i)[k];
                    }
                }
                return Values.plain(resolve(outHeaders.get(i), outBindings.get(i), q.normalize(field)));
            }));
            List<Object[]> sorted = new ArrayList<>();
            idx.forEach(i -> sorted.add(out.get(i)));
            return top > 0 && sorted.size() > top ? sorted.subList(0, top) : sorted;
        }
        return top > 0 && out.size() > top ? out.subList(0, top) : out;
    }
}
