package kd.epm.eb.spread.template.dimension;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The float rows of an area being edited: the float dimensions, and one row of members (one entry
 * per dimension) for each float range.
 */
public class BatchMembEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List<IDimension> dimensions = new ArrayList<>();

    private final List<RowColDimMember[]> memberRows = new ArrayList<>();

    public List<IDimension> getDimensions() {
        return dimensions;
    }

    public List<RowColDimMember[]> getMemberRows() {
        return memberRows;
    }

    public void addDimension(long id, String number, String name, int dSeq, String memberModel) {
        DefaultDimension dimension = new DefaultDimension();
        dimension.setId(id);
        dimension.setNumber(number);
        dimension.setName(name);
        dimension.setDSeq(dSeq);
        dimension.setMemberModel(memberModel);
        dimensions.add(dimension);
    }

    /**
     * Adds an empty row at the end.
     */
    public void addRow() {
        memberRows.add(new RowColDimMember[dimensions.size()]);
    }

    /**
     * Removes the rows at the given indexes.
     */
    public void delRows(int[] rowIndexes) {
        int[] sorted = rowIndexes.clone();
        Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            if (sorted[i] >= 0 && sorted[i] < memberRows.size()) {
                memberRows.remove(sorted[i]);
            }
        }
    }

    /**
     * Moves each given row one place up (or down), as the entry rows moved.
     */
    public void moveRow(int[] rowIndexes, boolean up) {
        int[] sorted = rowIndexes.clone();
        Arrays.sort(sorted);
        if (up) {
            for (int index : sorted) {
                if (index > 0 && index < memberRows.size()) {
                    memberRows.add(index - 1, memberRows.remove(index));
                }
            }
        } else {
            for (int i = sorted.length - 1; i >= 0; i--) {
                int index = sorted[i];
                if (index >= 0 && index < memberRows.size() - 1) {
                    memberRows.add(index + 1, memberRows.remove(index));
                }
            }
        }
    }
}
