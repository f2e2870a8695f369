/*
 * Drives the dimension picker on an analysis-report form, using the form's page cache as shared
 * state. setDimCtrlVisible hides all dimension controls, binds each shown custom dimension to the
 * next free userdimN control, and writes the number-to-key mapping and the rewritten set of shown
 * keys back to the cache. loadDimValues, checkDimHasValue, getDimJson and getCurrentDimNumber read
 * those cache entries, so custom dimensions resolve to their controls only after setDimCtrlVisible
 * has run. Values travel as "number!name" strings keyed by dimension number, both in and out.
 */
package kd.epm.eb.formplugin.analysereport.webOffice;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.login.actions.SerializationUtils;
import kd.bos.util.StringUtils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;

public class AnalyseDimShowForDimBaseCtrl {


    /**
     * Joined with a 1-based counter to build custom control keys, e.g. "userdim3".
     */
    private final static String USERDIM_PREFIX = "userdim";

    /**
     * Control keys the form hides and shows; a generated userdimN counts as usable only if it
     * appears here, which caps custom dimensions at nine.
     */
    public final static List<String> ALL_DIM_KEYS = Arrays.asList(new String[]{
            "account", "budgetperiod", "metric", "currency", "entity", "datatype", "version",
            "audittrail", "changetype", "internalcompany",
            "userdim1", "userdim2", "userdim3", "userdim4", "userdim5", "userdim6", "userdim7",
            "userdim8", "userdim9"});

    /**
     * Page-cache entry holding the JSON map of custom dimension number to userdimN control key.
     */
    public final static String CACHE_USERDINNUM_KEY="dimNumKeyMapCache";
    /**
     * Page-cache entry holding the JSON set of shown keys; setDimCtrlVisible replaces custom
     * dimension numbers in it with their control keys.
     */
    public final static String CACHE_SHOWDIM="showdim";

    public final static String CACHE_MODEL="modelid";



    public void setDimCtrlVisible(AbstractFormPlugin plugin) {
        String modelId = plugin.getPageCache().get(CACHE_MODEL);
        if (StringUtils.isEmpty(modelId)) {
            return;
        }
        // 先隐藏所有维度pk
        plugin.getView().setVisible(false, ALL_DIM_KEYS.toArray(new String[0]));

        // 按照维度文档设置进行隐藏
        Set<String> showDimKeys = getDimShows(plugin);
        if (showDimKeys == null || showDimKeys.size() == 0) {
            return;
        }

        IModelCacheHelper orCreate = ModelCacheContext.getOrCreate(Long.valueOf(modelId));

        Map<String, Dimension> dimensionMap = orCreate.getDimensionMap();
        // Only non-preset dimensions get userdimN slots, in the iteration order of the dimension
        // map's values.
        List<Dimension> dimensions = dimensionMap.values().stream()
                .filter(d -> !d.isPreset())
                .collect(Collectors.toList());

        // 将 自定义维度number-userdimN 方式存入缓存
        // 遍历显示userdimn ,以基础资料名称设置显示text
        Map<String, String> userDimNumMapping = new HashMap<>(16);
        // Increments only for shown dimensions, so if custom dimensions A, B, C exist and only A
        // and C are shown, A gets userdim1 and C gets userdim2.
        int i = 1;
        for (Dimension dimension : dimensions) {
            if (!showDimKeys.contains(dimension.getNumber())) {
                continue;
            }

            String key = USERDIM_PREFIX + i;
            // A tenth shown custom dimension would build "userdim10", which is not a control, so
            // it is dropped from the shown set and stays hidden.
            if (!ALL_DIM_KEYS.contains(key)) {
                showDimKeys.remove(dimension.getNumber());
                continue;
            }
            userDimNumMapping.put(dimension.getNumber(), key);

            // 缓存与业务key替换
            showDimKeys.remove(dimension.getNumber());
            showDimKeys.add(key);

            // 维度显示
            BasedataEdit control = (BasedataEdit) plugin.getView().getControl(key);
            control.setCaption(new LocaleString(dimension.getName()));
            i++;
        }
        // Keys are lowercased because the shown set may hold dimension numbers in other cases,
        // while control keys are lowercase.
        showDimKeys.forEach(p -> plugin.getView().setVisible(true, p.toLowerCase()));

        plugin.getPageCache().put(CACHE_USERDINNUM_KEY, SerializationUtils.toJsonString(userDimNumMapping));
        plugin.getPageCache().put(CACHE_SHOWDIM, SerializationUtils.toJsonString(showDimKeys));
    }


    /**
     * 加载维度值
     *
     * @param dimValues  维度number-维度值（成员number或 number!name）
     */
    public void loadDimValues(AbstractFormPlugin plugin,  IDataModel thisModel, Map<String,String> dimValues) {
        // Without a model id in the page cache no dimension can be resolved, so nothing is loaded.
        String modelId = plugin.getPageCache().get(CACHE_MODEL);
        if (StringUtils.isEmpty(modelId)) {
            return;
        }
        IModelCacheHelper orCreate = ModelCacheContext.getOrCreate(Long.valueOf(modelId));
        Map<String, String> userDimNumKeyMapping = getUserDimNumKeyMapping(plugin);

        for (Map.Entry<String, String> dimValueObj : dimValues.entrySet()) {
            String dimKey = dimValueObj.getKey();
            String dimValue = dimValueObj.getValue();
            Dimension dimension = orCreate.getDimension(dimKey);
            if (dimension == null) {
                continue;
            }

            if(!dimension.isPreset()){
                // A custom dimension whose number has no cached control key falls back to its own
                // number, and is then set only if the model has a property by that name.
                dimKey =  userDimNumKeyMapping.get(dimKey);
                if(dimKey==null)
                    dimKey= dimension.getNumber();
            }

            // 设置维度成员值
            if (thisModel.getProperty(dimKey.toLowerCase()) != null
                    && dimension.getMember(getnumber(dimValue)) != null) {
                thisModel.setValue(dimKey.toLowerCase(), dimension.getMember(getnumber(dimValue)).getId());
            }
        }
    }

    /**
     * Keeps the part before the first "!", e.g. "1001!Cash" becomes "1001"; text without "!" is
     * returned as is.
     */
    private String getnumber(String text){
        if(text.contains("!")){
            return text.split("!")[0];
        }

        return text;
    }

    /**
     * 校验显示的维度都有值
     */
    public boolean checkDimHasValue(IDataModel thisModel, AbstractFormPlugin plugin) {
        Set<String> showDimKeys = getDimShows(plugin);
        if (showDimKeys == null) {
            return true;
        }

        // Returns false at the first shown key whose field is missing from the model or still
        // empty; an empty set yields true.
        for (String dim : showDimKeys) {
            DynamicObject value =  (thisModel.getProperty(dim.toLowerCase()) == null ? null
                    : (DynamicObject) thisModel.getValue(dim.toLowerCase()));
            if (value == null) {
                return false;
            }
        }
        return true;
    }

    /**
     * 获取当前显示维度的值
     * @return  转为json的维度值
     */
    public String getDimJson(AbstractFormPlugin plugin, IDataModel thisModel) {
        Map<String, String> dimMaps = new HashMap<>(16);
        Set<String> showDimKeys = getDimShows(plugin);
        // Fields absent from the model or left empty are left out of the JSON rather than written
        // as null.
        for (String dim : showDimKeys) {
            DynamicObject value = (thisModel.getProperty(dim.toLowerCase()) == null? null
                    :(DynamicObject)thisModel.getValue(dim.toLowerCase()));
            if (value == null) {
                continue;
            }
            // The key is the dimension number, e.g. control "userdim2" mapped from custom
            // dimension C becomes "C", and the value is "number!name".
            dimMaps.put(getCurrentDimNumber(plugin, dim.toLowerCase(Locale.getDefault())),
                    value.getString("number") + "!" + value.getString("name"));
        }
        return SerializationUtils.toJsonString(dimMaps);
    }

    /**
     * 通过控件key，获取维度number
     */
    public String getCurrentDimNumber(AbstractFormPlugin plugin, String controlKey) {
        switch (controlKey) {
            case "account":
                return "Account";
            case "budgetperiod":
                return "BudgetPeriod";
            case "entity":
                return "Entity";
            case "metric":
                return "Metric";
            case "currency":
                return "Currency";
            case "datatype":
                return "DataType";
            case "version":
                return "Version";
            case "audittrail":
                return "AuditTrail";
            case "changetype":
                return "ChangeType";
            case "internalcompany":
                return "InternalCompany";
            default:break;
        }

        // 个性化维度
        Map<String, String> userDimNumKeyMapping = getUserDimNumKeyMapping(plugin);
        for(Map.Entry<String, String> entry: userDimNumKeyMapping.entrySet()) {
            if (controlKey.equals(entry.getValue())) {
                return entry.getKey();
            }
        }
        return null;
    }

    /**
     * 获取客户化维度numberkey映射（number=>key）
     */
    private Map<String, String> getUserDimNumKeyMapping(AbstractFormPlugin plugin) {
        String json = plugin.getPageCache().get(CACHE_USERDINNUM_KEY);
        // Before setDimCtrlVisible has stored a mapping, callers get an empty map instead of null.
        if (json == null)
            return new HashMap<>(0);
        return (Map<String, String>)SerializationUtils.fromJsonString(json, HashMap.class);
    }


    private Set<String> getDimShows(AbstractFormPlugin plugin) {
        String json = plugin.getPageCache().get(CACHE_SHOWDIM);
        if (StringUtils.isEmpty(json))
            return new HashSet<>(0);

        // Each call deserializes a new set, so setDimCtrlVisible can edit its copy without
        // touching the cache until it writes the result back.
        return (Set<String>)SerializationUtils.fromJsonString(json, Set.class);
    }
}
