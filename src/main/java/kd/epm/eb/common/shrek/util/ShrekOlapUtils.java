package kd.epm.eb.common.shrek.util;

import kd.bos.olap.dataSources.OlapConnection;

public class ShrekOlapUtils {

    /** Closes the connection if it is open; null is ignored. */
    public static void close(OlapConnection conn) {
        if (conn != null && conn.isOpen()) {
            conn.Close();
        }
    }
}
