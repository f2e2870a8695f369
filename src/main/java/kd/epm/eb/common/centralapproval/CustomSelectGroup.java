/*
 * A named, keyed group of select items, with a setting that applies to the whole group.
 */
package kd.epm.eb.common.centralapproval;

import java.io.Serializable;
import java.util.List;

public class CustomSelectGroup implements Serializable {

    private String key;
    private String name;
    /**
     * A setting shared by every item in customSelectItems.
     */
    private CustomSelectItemSetting setting;
    /**
     * The choices offered in this group, each pairing a returned value with the shown text.
     */
    private List<CustomSelectItem> customSelectItems;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public CustomSelectItemSetting getSetting() {
        return setting;
    }

    public void setSetting(CustomSelectItemSetting setting) {
        this.setting = setting;
    }

    public List<CustomSelectItem> getCustomSelectItems() {
        return customSelectItems;
    }

    public void setCustomSelectItems(List<CustomSelectItem> customSelectItems) {
        this.customSelectItems = customSelectItems;
    }
}
