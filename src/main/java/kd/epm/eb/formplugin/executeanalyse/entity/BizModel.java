/*
 * A plain serializable holder whose id, name and number are set one by one, while the data models
 * are gathered with addBusModel into a list that getBusModels returns as is, not as a copy.
 */
package kd.epm.eb.formplugin.executeanalyse.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.epm.eb.common.dataSet.BusinessModel;

/**
 * A business model of the execution analysis tree, with the data models (datasets) under it.
 */
public class BizModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String name;
    private String number;
    /**
     * The list is created once with room for 16 entries and is never replaced, so a caller holding
     * it sees models added later.
     */
    private final List<BusinessModel> busModels = new ArrayList<>(16);

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public List<BusinessModel> getBusModels() {
        return busModels;
    }

    public void addBusModel(BusinessModel busModel) {
        busModels.add(busModel);
    }
}
