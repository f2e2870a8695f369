/*
 * Serializable parameters of a manual data-gather run: the number of the calling app and the batch
 * size for SQL queries.
 */
package kd.epm.eb.business.dataGather.entity;

import java.io.Serializable;

/**
 * 手工执行数据采集的参数：调用的应用（预算编制或预算管理）和批量查询的大小
 */
public class DataGatherHandCallParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private String appNum;
    private int sqlBatch;

    public String getAppNum() {
        return appNum;
    }

    public void setAppNum(String appNum) {
        this.appNum = appNum;
    }

    public int getSqlBatch() {
        return sqlBatch;
    }

    public void setSqlBatch(int sqlBatch) {
        this.sqlBatch = sqlBatch;
    }

}
