package kd.epm.eb.spread.template.afix.multisetting;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import kd.epm.eb.common.dimension.property.PropertyObj;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;
import kd.epm.eb.spread.template.viewpointdim.IViewPointDimensionEntry;

/**
 * The setting of one area of a fixed template: its range on the sheet (such as "B3:F10"), the
 * dimensions laid out on its rows and columns, its own sheet of member cells, its fixed
 * dimensions, dimension properties and float rows.
 */
public interface IMultiAreaSetting extends Serializable {

    String getAreaRange();

    void setAreaRange(String areaRange);

    /**
     * The first cell of the area range, which names the area ("B3" for "B3:F10").
     */
    String getAreaRangeStart();

    String getStartPosition();

    void setStartPosition(String startPosition);

    List<String> getRowdims();

    void setRowdims(List<String> rowdims);

    List<String> getColdims();

    void setColdims(List<String> coldims);

    ISheet getAreaSheet();

    void setAreaSheet(ISheet areaSheet);

    List<IViewPointDimensionEntry> getAreaViewpointmembentry();

    void setAreaViewpointmembentry(List<IViewPointDimensionEntry> areaViewpointmembentry);

    Map<String, List<PropertyObj>> getDimPropertys();

    void setDimPropertys(Map<String, List<PropertyObj>> dimPropertys);

    List<MultiAreaSetting.FloatInfo> getFloatInfos();

    void setFloatInfos(List<MultiAreaSetting.FloatInfo> floatInfos);

    /**
     * 0: rows float, 1: columns float, -1: no float.
     */
    int getFloatOnWhere();

    void setFloatOnWhere(int floatOnWhere);
}
