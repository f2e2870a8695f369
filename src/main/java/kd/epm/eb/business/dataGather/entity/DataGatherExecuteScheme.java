/*
 * Serializable bean for one run of an execute scheme. Its ID selects the middle-table bills that
 * DataGatherSum totals, and it carries the manual-call parameters and the collect schemes whose
 * mappings turn ledger rows into budget members.
 */
package kd.epm.eb.business.dataGather.entity;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * 执行方案：所属模型、有效期、本次调用参数及其采集方案
 */
public class DataGatherExecuteScheme implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * DataGatherSum filters eb_datagatherdata on excutescheme equal to this id, so only rows
     * written for this scheme are summed.
     */
    private Long ID;
    private String number;
    private String name;
    /**
     * The model id and number identify the budget model whose dimensions and members the mapped
     * rows must fit.
     */
    private Long modelID;
    private String modelNumber;
    private Date startDate;
    private Date endDate;
    /**
     * Holds the calling app number and the SQL batch size for this run. DataGatherDoMapping
     * receives the same kind of object as a parameter.
     */
    private DataGatherHandCallParam handCallParam;
    /**
     * Each collect scheme carries its own general-ledger settings, fixed members and mapping ids.
     * DataGatherDoMapping works on one collect scheme at a time.
     */
    private List<DataGatherCollectScheme> collectSchemeInfos;

    public Long getID() {
        return ID;
    }

    public void setID(Long ID) {
        this.ID = ID;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Long getModelID() {
        return modelID;
    }

    public void setModelID(Long modelID) {
        this.modelID = modelID;
    }

    public String getModelNumber() {
        return modelNumber;
    }

    public void setModelNumber(String modelNumber) {
        this.modelNumber = modelNumber;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public DataGatherHandCallParam getHandCallParam() {
        return handCallParam;
    }

    public void setHandCallParam(DataGatherHandCallParam handCallParam) {
        this.handCallParam = handCallParam;
    }

    public List<DataGatherCollectScheme> getCollectSchemeInfos() {
        return collectSchemeInfos;
    }

    public void setCollectSchemeInfos(List<DataGatherCollectScheme> collectSchemeInfos) {
        this.collectSchemeInfos = collectSchemeInfos;
    }

}
