/*
 * Holds one batched SQL statement: the database route it runs on, the SQL text and its parameter
 * values, as a mutable bean whose three fields are null until their setters run.
 */
package kd.epm.eb.common.pojo;

import java.io.Serializable;
import java.util.ArrayList;

import kd.bos.db.DBRoute;

public class DbBatchPojo implements Serializable {

    private DBRoute dbRoute;
    private String sqlString;
    /**
     * Kept as the caller's own list, not a copy, so changes the caller makes afterwards show here.
     */
    private ArrayList<Object> paramArrayList;

    public DBRoute getDbRoute() {
        return dbRoute;
    }

    public void setDbRoute(DBRoute dbRoute) {
        this.dbRoute = dbRoute;
    }

    public String getSqlString() {
        return sqlString;
    }

    public void setSqlString(String sqlString) {
        this.sqlString = sqlString;
    }

    public ArrayList<Object> getParamArrayList() {
        return paramArrayList;
    }

    public void setParamArrayList(ArrayList<Object> paramArrayList) {
        this.paramArrayList = paramArrayList;
    }
}
