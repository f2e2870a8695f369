/*
 * Parameters for a custom display: a caption, the select groups to offer, free-form extra
 * parameters and a height.
 */
package kd.epm.eb.common.centralapproval;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class CustomShowParam implements Serializable {

    private String caption;
    private List<CustomSelectGroup> selectGroups;
    /**
     * Extra named values that are carried unchanged alongside the groups.
     */
    private Map<String,Object> customParams;
    /**
     * Defaults to 0 when it is never set.
     */
    private int height;

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public List<CustomSelectGroup> getSelectGroups() {
        return selectGroups;
    }

    public void setSelectGroups(List<CustomSelectGroup> selectGroups) {
        this.selectGroups = selectGroups;
    }

    public Map<String,Object> getCustomParams() {
        return customParams;
    }

    public void setCustomParams(Map<String,Object> customParams) {
        this.customParams = customParams;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }
}
