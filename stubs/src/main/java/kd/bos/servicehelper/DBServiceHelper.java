// Stand-in for the host platform's API: ids from the one sequence of the in-memory store.
package kd.bos.servicehelper;

import kd.bos.db.DB;

public class DBServiceHelper {
    private DBServiceHelper() {
    }

    public static long genGlobalLongId() {
        return DB.genGlobalLongId();
    }

    public static long[] genLongIds(String table, int count) {
        return DB.genLongIds(table, count);
    }
}
