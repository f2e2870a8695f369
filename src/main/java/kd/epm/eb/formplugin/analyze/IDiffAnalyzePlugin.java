package kd.epm.eb.formplugin.analyze;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.form.IFormView;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.spread.analyze.DiffAnalyzeScheme;

/**
 * The difference analysis page as its commands see it: its view, the key of its spread and the
 * caching of its spread manager, its model, dataset and scheme, and the keys of its F7 fields.
 */
public interface IDiffAnalyzePlugin {

    IFormView getView();

    String getSpreadKey();

    void cacheSpreadManager();

    Long getModelId();

    Long getBusModelId();

    Long getDatasetId();

    IModelCacheHelper getModelCacheHelper();

    /** The scheme as the page holds it: its stored settings and the analysis columns of the grid. */
    DiffAnalyzeScheme getSchemeConfig();

    /** Numbers of the dimensions open for paging. */
    Set<String> getSchemeDims();

    /** Entry F7 key without its "col_" prefix to dimension number. */
    Map<String, String> getDimCtrlKeyMap();

    /** Views chosen for the entry F7s, keyed dimension number + "_A" + column id; may be null. */
    Map<String, Long> getEntryDimensionViews();

    /** Column id to column name, as the expression editor shows them. */
    Map<String, String> getColIndexNameMap();

    /** Dimension number to the key of its page F7. */
    Map<String, String> getF7KeyDimMap();

    /** Dimension number to the key of its multi-select F7. */
    Map<String, String> getF7KeyDimMapMulti();

    /** Shows the members in the dimension's multi-select F7. */
    void setMultiSelectMembers(String dimNumber, List<Member> members);

    /** The scheme with its analysis columns read again from the grid. */
    DiffAnalyzeScheme refreshMetas(DiffAnalyzeScheme scheme);
}
