package kd.epm.eb.formplugin.report.mob;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/**
 * How a report shows on the mobile: the names of its rows and columns, and for each cell the
 * member numbers of its dimensions (in the order of dimensions), as kept in eb_mobreportconfig.
 */
public class MobReportDisplayConfig {

    private List<String> rowNames = new ArrayList<>();
    private List<String> colNames = new ArrayList<>();
    private List<String> dimensions = new ArrayList<>();
    private List<List<String[]>> members = new ArrayList<>();

    public List<String> getRowNames() {
        return rowNames;
    }

    public void setRowNames(List<String> rowNames) {
        this.rowNames = rowNames;
    }

    public List<String> getColNames() {
        return colNames;
    }

    public void setColNames(List<String> colNames) {
        this.colNames = colNames;
    }

    public List<String> getDimensions() {
        return dimensions;
    }

    public void setDimensions(List<String> dimensions) {
        this.dimensions = dimensions;
    }

    /** By row, then column: the member numbers of the cell, or null for a cell without members. */
    public List<List<String[]>> getMembers() {
        return members;
    }

    public void setMembers(List<List<String[]>> members) {
        this.members = members;
    }

    /** The member numbers the cells name, by dimension number. */
    public Map<String, Collection<String>> retrieveQuoteMembers() {
        Map<String, Collection<String>> quoted = new LinkedHashMap<>();
        for (List<String[]> row : members) {
            for (String[] cell : row) {
                for (int d = 0; cell != null && d < cell.length && d < dimensions.size(); d++) {
                    if (cell[d] != null) {
                        quoted.computeIfAbsent(dimensions.get(d), k -> new LinkedHashSet<>()).add(cell[d]);
                    }
                }
            }
        }
        return quoted;
    }
}
