package kd.epm.eb.common.olapdao;

import kd.bos.olap.dataSources.OlapConnection;

/**
 * Opens connections to the cubes (a model's cube is named by the model number).
 */
public class ConnectionManager {

    private static final ConnectionManager INSTANCE = new ConnectionManager();

    public static ConnectionManager getInstance() {
        return INSTANCE;
    }

    /** An open connection to a cube of a database (the database name is the cube's). */
    public OlapConnection getConnection(String database, String cube) {
        OlapConnection connection = new OlapConnection(cube);
        connection.Open();
        return connection;
    }
}
