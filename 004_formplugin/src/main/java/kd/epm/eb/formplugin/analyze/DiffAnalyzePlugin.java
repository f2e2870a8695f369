package kd.epm.eb.formplugin.analyze;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.util.StringUtils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.formplugin.analyze.command.ShowFormCommand;
import kd.epm.eb.spread.analyze.DiffAnalyzeScheme;
import kd.epm.eb.spread.template.spreadmanager.IDiffAnalyzeSpreadManager;

/**
 * The difference analysis page: its model, dataset and scheme fields, the analysis column grid
 * "entryentity" with one F7 per dimension ("col_" + the dimension number in lower case), and the
 * spread manager held in the page cache. The column editor and account range buttons and the
 * scheme save items of the toolbar open their dialogs through ShowFormCommand.
 */
public class DiffAnalyzePlugin extends AbstractFormPlugin implements IDiffAnalyzePlugin {

    public static final String SPREAD_KEY = "spreadap";

    public static final String CACHE_SPREAD_MANAGER = "spreadManager";

    public static final String CACHE_ENTRY_DIMENSION_VIEWS = "entryDimensionViews";

    protected IDiffAnalyzeSpreadManager spreadManager;

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("editcol", "account_range");
        addItemClickListeners("toolbarap");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        new ShowFormCommand(((Control) evt.getSource()).getKey()).execute(this);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        new ShowFormCommand(evt.getItemKey()).execute(this);
    }

    /** The F7 keys of the analysis column grid, one per dimension. */
    public static List<String> getF7KeysCard() {
        List<String> keys = new ArrayList<>();
        for (SysDimensionEnum dim : SysDimensionEnum.values()) {
            keys.add("col_" + dim.getNumber().toLowerCase());
        }
        return keys;
    }

    @Override
    public String getSpreadKey() {
        return SPREAD_KEY;
    }

    public IDiffAnalyzeSpreadManager getSpreadManager() {
        if (spreadManager == null) {
            String cached = getPageCache().get(CACHE_SPREAD_MANAGER);
            if (StringUtils.isNotEmpty(cached)) {
                spreadManager = (IDiffAnalyzeSpreadManager) SerializationUtils.deSerializeFromBase64(cached);
            }
        }
        return spreadManager;
    }

    public void setSpreadManager(IDiffAnalyzeSpreadManager spreadManager) {
        this.spreadManager = spreadManager;
    }

    @Override
    public void cacheSpreadManager() {
        if (spreadManager != null) {
            getPageCache().put(CACHE_SPREAD_MANAGER, SerializationUtils.serializeToBase64(spreadManager));
        }
    }

    private Long getRefId(String key) {
        DynamicObject ref = (DynamicObject) getModel().getValue(key);
        return ref == null ? 0L : ref.getLong("id");
    }

    @Override
    public Long getModelId() {
        return getRefId("model");
    }

    @Override
    public Long getDatasetId() {
        return getRefId("dataset");
    }

    @Override
    public Long getBusModelId() {
        return getModelCacheHelper().getBusModelByDataSet(getDatasetId());
    }

    @Override
    public IModelCacheHelper getModelCacheHelper() {
        return ModelCacheContext.getOrCreate(getModelId());
    }

    @Override
    public DiffAnalyzeScheme getSchemeConfig() {
        DynamicObject analyzescheme = (DynamicObject) getModel().getValue("analyzescheme");
        if (analyzescheme == null) {
            return null;
        }
        DiffAnalyzeScheme scheme = new DiffAnalyzeScheme();
        scheme.setConfigJson(analyzescheme.getString("configjson"));
        return refreshMetas(scheme);
    }

    @Override
    public DiffAnalyzeScheme refreshMetas(DiffAnalyzeScheme scheme) {
        DiffAnalyzeScheme refreshed = new DiffAnalyzeScheme();
        if (scheme != null) {
            refreshed.setConfigJson(scheme.getConfigJson());
        }
        for (DynamicObject col : getModel().getEntryEntity("entryentity")) {
            DiffAnalyzeScheme.DiffAnalyzeColumn column = new DiffAnalyzeScheme.DiffAnalyzeColumn();
            column.setDisplayFormat(col.getString("col_fm"));
            refreshed.getAnalyzeColumns().add(column);
        }
        return refreshed;
    }

    @Override
    public Set<String> getSchemeDims() {
        Set<String> dims = new LinkedHashSet<>();
        IDiffAnalyzeSpreadManager manager = getSpreadManager();
        if (manager != null && manager.getCommonDimension() != null) {
            manager.getCommonDimension().forEach(dim -> dims.add(dim.getNumber()));
        }
        return dims;
    }

    @Override
    public Map<String, String> getDimCtrlKeyMap() {
        Map<String, String> map = new HashMap<>(16);
        for (SysDimensionEnum dim : SysDimensionEnum.values()) {
            map.put(dim.getNumber().toLowerCase(), dim.getNumber());
        }
        return map;
    }

    @Override
    public Map<String, Long> getEntryDimensionViews() {
        String cached = getPageCache().get(CACHE_ENTRY_DIMENSION_VIEWS);
        if (StringUtils.isEmpty(cached)) {
            return null;
        }
        Map<String, Object> views = SerializationUtils.fromJsonString(cached, Map.class);
        Map<String, Long> result = new HashMap<>(16);
        views.forEach((k, v) -> result.put(k, v == null ? null : Long.valueOf(v.toString())));
        return result;
    }

    @Override
    public Map<String, String> getColIndexNameMap() {
        Map<String, String> map = new LinkedHashMap<>(16);
        for (DynamicObject col : getModel().getEntryEntity("entryentity")) {
            map.put(col.getString("id"), col.getString("col_name"));
        }
        return map;
    }

    private static Map<String, String> keysByDimension(String prefix) {
        Map<String, String> map = new HashMap<>(16);
        for (SysDimensionEnum dim : SysDimensionEnum.values()) {
            map.put(dim.getNumber(), prefix + dim.getNumber().toLowerCase());
        }
        return map;
    }

    @Override
    public Map<String, String> getF7KeyDimMap() {
        return keysByDimension("page_");
    }

    @Override
    public Map<String, String> getF7KeyDimMapMulti() {
        return keysByDimension("multi_");
    }

    @Override
    public void setMultiSelectMembers(String dimNumber, List<Member> members) {
        Object[] ids = members.stream().map(Member::getId).toArray();
        getModel().setValue(getF7KeyDimMapMulti().get(dimNumber), ids);
    }
}
