// Stand-in for the host platform's raw SQL access: runs the SQL as written on the stand-in store.
package kd.bos.db;

import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.RowMeta;
import kd.bos.standin.Store;

public class DB {
    public static long genGlobalLongId() {
        return Store.get().genId();
    }

    public static int execute(DBRoute route, String sql, Object[] params) {
        return Store.get().execute(sql, params);
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
        int[] counts = new int[params.size()];
        for (int i = 0; i < counts.length; i++) {
            counts[i] = Store.get().execute(sql, params.get(i));
        }
        return counts;
    }

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return query(route, sql, new Object[0], handler);
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        return Store.get().query(sql, params, handler::handle);
    }

    /** Columns are named by their labels in lower case. */
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return Store.get().query(sql, params, rs -> {
            ResultSetMetaData md = rs.getMetaData();
            List<String> names = new ArrayList<>();
            for (int i = 1; i <= md.getColumnCount(); i++) {
                names.add(md.getColumnLabel(i).toLowerCase());
            }
            List<Object[]> rows = new ArrayList<>();
            while (rs.next()) {
                Object[] row = new Object[names.size()];
                for (int i = 0; i < row.length; i++) {
                    row[i] = rs.getObject(i + 1);
                }
                rows.add(row);
            }
            return new DataSet(new RowMeta(names), rows);
        });
    }
}
