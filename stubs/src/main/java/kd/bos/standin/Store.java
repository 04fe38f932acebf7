// Stand-in for the host platform's store: one in-memory H2 database per JVM with a table per entity, entry and link.
package kd.bos.standin;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.KDBizException;

public final class Store {
    private static final String URL = "jdbc:h2:mem:kd;DB_CLOSE_DELAY=-1;LOCK_TIMEOUT=30000";
    private static Store instance;

    private final AtomicLong ids = new AtomicLong(1_000_000_000_000_000L);
    private final Set<String> tables = ConcurrentHashMap.newKeySet();
    private final ThreadLocal<Connection> plain = new ThreadLocal<>();
    private final ThreadLocal<Deque<Connection>> transactions = ThreadLocal.withInitial(ArrayDeque::new);

    private Store() {
    }

    public static synchronized Store get() {
        if (instance == null) {
            instance = new Store();
            instance.createAll();
        }
        return instance;
    }

    // ---------------------------------------------------------------- connections and raw SQL

    public Connection connection() {
        Deque<Connection> tx = transactions.get();
        if (!tx.isEmpty()) {
            return tx.peek();
        }
        try {
            Connection c = plain.get();
            if (c == null || c.isClosed()) {
                c = DriverManager.getConnection(URL, "sa", "");
                plain.set(c);
            }
            return c;
        } catch (SQLException e) {
            throw new KDBizException("store: " + e.getMessage());
        }
    }

    /** Opens a new transaction on this thread; end() with the returned connection ends it (commit, or rollback when asked). */
    public Connection begin() {
        try {
            Connection c = DriverManager.getConnection(URL, "sa", "");
            c.setAutoCommit(false);
            transactions.get().push(c);
            return c;
        } catch (SQLException e) {
            throw new KDBizException("store: " + e.getMessage());
        }
    }

    public void end(Connection c, boolean rollback) {
        transactions.get().remove(c);
        try {
            if (rollback) {
                c.rollback();
            } else {
                c.commit();
            }
            c.close();
        } catch (SQLException e) {
            throw new KDBizException("store: " + e.getMessage());
        }
    }

    public int execute(String sql, Object... params) {
        try (PreparedStatement ps = connection().prepareStatement(sql)) {
            bind(ps, params);
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new KDBizException("SQL failed: " + sql + ": " + e.getMessage());
        }
    }

    public interface RowReader<T> {
        T read(ResultSet rs) throws Exception;
    }

    public <T> T query(String sql, Object[] params, RowReader<T> reader) {
        try (PreparedStatement ps = connection().prepareStatement(sql)) {
            bind(ps, params);
            try (ResultSet rs = ps.executeQuery()) {
                return reader.read(rs);
            }
        } catch (KDBizException e) {
            throw e;
        } catch (Exception e) {
            throw new KDBizException("SQL failed: " + sql + ": " + e.getMessage());
        }
    }

    private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        for (int i = 0; params != null && i < params.length; i++) {
            Object v = Values.plain(params[i]);
            if (v instanceof Date && !(v instanceof Timestamp)) {
                v = new Timestamp(((Date) v).getTime());
            } else if (v instanceof Boolean) {
                v = (Boolean) v ? "1" : "0";
            }
            ps.setObject(i + 1, v);
        }
    }

    public long genId() {
        return ids.incrementAndGet();
    }

    // ---------------------------------------------------------------- tables

    private void createAll() {
        Set<String> names = EntityMetadataCache.allNames();
        for (String name : names) {
            ensureTables(EntityMetadataCache.getDataEntityType(name));
        }
        if (names.contains("bos_entityobject")) {
            MainEntityType entityObject = EntityMetadataCache.getDataEntityType("bos_entityobject");
            for (String name : names) {
                DynamicObject row = new DynamicObject(entityObject);
                row.setPkValue(name);
                row.set("number", name);
                row.set("name", EntityMetadataCache.getDataEntityType(name).getDisplayName().getLocaleValue());
                save(row);
            }
        }
    }

    public void ensureTables(MainEntityType type) {
        if (tables.contains(type.getName())) {
            return;
        }
        for (DynamicObjectType t : EntityMetadataCache.tableTypes(type)) {
            Map<String, String> columns = new LinkedHashMap<>();
            columns.put(t.getPrimaryKeyColumn(), t.isStringPrimaryKey() ? "VARCHAR(200) PRIMARY KEY" : "BIGINT PRIMARY KEY");
            if (t.getParentColumn() != null) {
                columns.put(t.getParentColumn(), t.getParent().isStringPrimaryKey() ? "VARCHAR(200)" : "BIGINT");
            }
            for (DynamicProperty p : t.getProperties()) {
                if (!p.isCollection() && !columns.containsKey(p.getAlias())) {
                    columns.put(p.getAlias(), sqlType(p));
                }
            }
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(t.getAlias()).append(" (");
            columns.forEach((c, k) -> sql.append(c).append(' ').append(k).append(','));
            sql.setCharAt(sql.length() - 1, ')');
            execute(sql.toString());
        }
        tables.add(type.getName());
    }

    private static String sqlType(DynamicProperty p) {
        if (p instanceof BasedataProp) {
            String base = ((BasedataProp) p).getBaseEntityId();
            return base != null && EntityMetadataCache.exists(base)
                    && EntityMetadataCache.getDataEntityType(base).isStringPrimaryKey() ? "VARCHAR(200)" : "BIGINT";
        }
        switch (p.getKind()) {
            case "integer":
                return "INT";
            case "long":
                return "BIGINT";
            case "decimal":
                return "DECIMAL(38,10)";
            case "boolean":
                return "CHAR(1)";
            case "date":
                return "TIMESTAMP";
            default:
                return "VARCHAR(4000)";
        }
    }

    /** Empties every table (a test's fresh start). */
    public void clear() {
        for (String name : EntityMetadataCache.allNames()) {
            if (!"bos_entityobject".equals(name)) {
                for (DynamicObjectType t : EntityMetadataCache.tableTypes(EntityMetadataCache.getDataEntityType(name))) {
                    execute("DELETE FROM " + t.getAlias());
                }
            }
        }
    }

    // ---------------------------------------------------------------- objects

    /** A key-only reference, read from the store when one of its other values is read. */
    public DynamicObject reference(String entity, Object pk) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        DynamicObject ref = new DynamicObject(type);
        ref.setPkValue(type.isStringPrimaryKey() ? Values.toText(pk) : Values.toLong(pk));
        ref.setLazy(true);
        return ref;
    }

    public void fill(DynamicObject ref) {
        List<DynamicObject> found = load((MainEntityType) ref.getDataEntityType(), Collections.singleton(ref.getPkValue()));
        if (!found.isEmpty()) {
            DynamicObject row = found.get(0);
            for (Map.Entry<String, Object> e : row.getValues().entrySet()) {
                ref.set(e.getKey(), e.getValue());
            }
            ref.getDataEntityState().setFromDatabase(true);
        }
    }

    /** Loads whole objects with their entries; all rows when pks is null. */
    public List<DynamicObject> load(MainEntityType type, Collection<?> pks) {
        ensureTables(type);
        return loadRows(type, type.getPrimaryKeyColumn(), pks, null);
    }

    private List<DynamicObject> loadRows(DynamicObjectType type, String keyColumn, Collection<?> keys,
                                         Map<Object, DynamicObject> parents) {
        if (keys != null && keys.isEmpty()) {
            return new ArrayList<>();
        }
        StringBuilder sql = new StringBuilder("SELECT * FROM ").append(type.getAlias());
        List<Object> params = new ArrayList<>();
        if (keys != null) {
            sql.append(" WHERE ").append(keyColumn).append(" IN (");
            for (Object k : keys) {
                sql.append("?,");
                params.add(type.isStringPrimaryKey() && keyColumn.equals(type.getPrimaryKeyColumn())
                        ? Values.toText(k) : Values.plain(k));
            }
            sql.setCharAt(sql.length() - 1, ')');
        }
        if (type.getProperty("seq") != null) {
            sql.append(" ORDER BY FSEQ");
        }
        List<DynamicObject> rows = query(sql.toString(), params.toArray(), rs -> {
            List<DynamicObject> list = new ArrayList<>();
            while (rs.next()) {
                DynamicObject row = new DynamicObject(type);
                for (DynamicProperty p : type.getProperties()) {
                    if (!p.isCollection() && !(p instanceof ItemClassProp)) {
                        row.set(p.getName(), read(rs, p));
                    }
                }
                for (DynamicProperty p : type.getProperties()) {
                    if (p instanceof ItemClassProp) {
                        row.set(p.getName(), read(rs, p));
                    }
                }
                if (parents != null) {
                    DynamicObject parent = parents.get(Values.plain(rs.getObject(type.getParentColumn())));
                    if (parent != null) {
                        parent.getDynamicObjectCollection(parentProperty(parent.getDataEntityType(), type)).add(row);
                    }
                }
                row.getDataEntityState().setFromDatabase(true);
                list.add(row);
            }
            return list;
        });
        if (!rows.isEmpty()) {
            Map<Object, DynamicObject> byKey = new LinkedHashMap<>();
            for (DynamicObject row : rows) {
                byKey.put(row.getPkValue(), row);
            }
            for (DynamicProperty p : type.getProperties()) {
                if (p.isCollection()) {
                    DynamicObjectType item = itemType(p);
                    for (DynamicObject row : rows) {
                        row.getDynamicObjectCollection(p.getName());
                    }
                    loadRows(item, item.getParentColumn(), byKey.keySet(), byKey);
                }
            }
        }
        return rows;
    }

    /** The row type of an entry or multi-select property. */
    private static DynamicObjectType itemType(DynamicProperty p) {
        return p instanceof EntryProp ? ((EntryProp) p).getDynamicCollectionItemPropertyType()
                : ((MulBasedataProp) p).getDynamicCollectionItemPropertyType();
    }

    private static String parentProperty(DynamicObjectType parent, DynamicObjectType item) {
        for (DynamicProperty p : parent.getProperties()) {
            if (p.isCollection() && itemType(p) == item) {
                return p.getName();
            }
        }
        throw new IllegalStateException(item.getName() + " is not held by " + parent.getName());
    }

    private static Object read(ResultSet rs, DynamicProperty p) throws SQLException {
        Object v = rs.getObject(p.getAlias());
        if (v == null) {
            return p instanceof BasedataProp ? null : p.getDefaultValue();
        }
        if (v instanceof BigDecimal) {
            BigDecimal d = ((BigDecimal) v).stripTrailingZeros();
            return d.scale() < 0 ? d.setScale(0) : d;
        }
        if (v instanceof Timestamp) {
            return new Date(((Timestamp) v).getTime());
        }
        return v;
    }

    /** Stores an object with its entries and link rows, giving keys to those without one. */
    public void save(DynamicObject obj) {
        MainEntityType type = (MainEntityType) obj.getDataEntityType();
        ensureTables(type);
        saveRow(obj, null);
        obj.getDataEntityState().setFromDatabase(true);
    }

    private void saveRow(DynamicObject row, Object parentKey) {
        DynamicObjectType type = row.getDataEntityType();
        Object pk = row.getPkValue();
        if (pk == null || pk instanceof Number && ((Number) pk).longValue() == 0 || "".equals(pk)) {
            row.setPkValue(type.isStringPrimaryKey() ? String.valueOf(genId()) : (Object) genId());
        }
        List<String> columns = new ArrayList<>();
        List<Object> params = new ArrayList<>();
        columns.add(type.getPrimaryKeyColumn());
        params.add(row.getPkValue());
        if (type.getParentColumn() != null) {
            columns.add(type.getParentColumn());
            params.add(parentKey);
        }
        for (DynamicProperty p : type.getProperties()) {
            if (!p.isCollection() && !columns.contains(p.getAlias()) && row.containsProperty(p.getName())) {
                columns.add(p.getAlias());
                Object v = row.get(p.getName());
                params.add(p instanceof BasedataProp || v instanceof Date || v instanceof Boolean ? v
                        : "text".equals(p.getKind()) || p.getKind().contains("combo") ? Values.toText(v) : Values.plain(v));
            }
        }
        StringBuilder sql = new StringBuilder("MERGE INTO ").append(type.getAlias()).append(" (")
                .append(String.join(",", columns)).append(") KEY (").append(type.getPrimaryKeyColumn()).append(") VALUES (");
        columns.forEach(c -> sql.append("?,"));
        sql.setCharAt(sql.length() - 1, ')');
        execute(sql.toString(), params.toArray());
        for (DynamicProperty p : type.getProperties()) {
            if (p.isCollection() && row.containsProperty(p.getName())) {
                DynamicObjectType item = itemType(p);
                DynamicObjectCollection rows = row.getDynamicObjectCollection(p.getName());
                List<Object> gone = query("SELECT " + item.getPrimaryKeyColumn() + " FROM " + item.getAlias() + " WHERE "
                        + item.getParentColumn() + " = ?", new Object[] {row.getPkValue()}, Store::keys);
                rows.forEach(r -> gone.remove(Values.plain(r.getPkValue())));
                deleteRows(item, gone);
                int seq = 0;
                for (DynamicObject child : rows) {
                    seq++;
                    if (item.getProperty("seq") != null && child.getInt("seq") == 0) {
                        child.set("seq", seq);
                    }
                    saveRow(child, row.getPkValue());
                }
            }
        }
    }

    private static List<Object> keys(ResultSet rs) throws SQLException {
        List<Object> list = new ArrayList<>();
        while (rs.next()) {
            list.add(rs.getObject(1));
        }
        return list;
    }

    /** Deletes rows of the type by key with the rows of its entries and links. */
    private int deleteRows(DynamicObjectType type, List<Object> keys) {
        if (keys.isEmpty()) {
            return 0;
        }
        String in = "?" + ",?".repeat(keys.size() - 1);
        for (DynamicProperty p : type.getProperties()) {
            if (p.isCollection()) {
                DynamicObjectType item = itemType(p);
                deleteRows(item, query("SELECT " + item.getPrimaryKeyColumn() + " FROM " + item.getAlias() + " WHERE "
                        + item.getParentColumn() + " IN (" + in + ")", keys.toArray(), Store::keys));
            }
        }
        return execute("DELETE FROM " + type.getAlias() + " WHERE " + type.getPrimaryKeyColumn() + " IN (" + in + ")",
                keys.toArray());
    }

    /** Deletes objects by key with their entries and link rows. */
    public int delete(MainEntityType type, Collection<?> pks) {
        ensureTables(type);
        List<Object> keys = new ArrayList<>();
        for (Object pk : pks) {
            keys.add(type.isStringPrimaryKey() ? Values.toText(pk) : Values.toLong(pk));
        }
        return deleteRows(type, keys);
    }
}
