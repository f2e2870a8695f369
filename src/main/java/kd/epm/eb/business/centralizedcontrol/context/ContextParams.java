/*
 * Keeps one shared, mutable set of import working data: cached entity cells, seen codes,
 * validation errors keyed by an integer, the model id, control-dimension and account caches, and
 * two flags. Getters return the live collections, so callers fill them in place. Setters swap in
 * the caller's object. reset empties only part of this state.
 */
package kd.epm.eb.business.centralizedcontrol.context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.business.control.domain.BgmdControlParam;
import kd.epm.eb.common.central.ContralCell;

public class ContextParams {
    /**
     * 单例
     */
    private static final ContextParams INSTANCE = new ContextParams();

    /**
     * Every call returns the same object, so all callers share and mutate one state.
     */
    public static ContextParams getInstance() {
        return INSTANCE;
    }

    /**
     * Private, so INSTANCE is the only object ever built.
     */
    private ContextParams(){
    }

    /**
     * 实体数据缓存
     */
    private Map<String, List<ContralCell>> entityFromCache = new HashMap<String, List<ContralCell>>(16);

    /**
     * Starts as true, and reset sets it back to true.
     */
    private boolean issysdimension = true;

    /**
     * 编码集合
     */
    private Set<String> numberSet = new HashSet<String>(16);

    /**
     * 编码数组
     */
    private List<String> numberList = new ArrayList<String>(16);
    /**
     * 校验错误信息
     */
    private Map<Integer, String> errorInfoMap = new HashMap<>();

    /**
     * 模型标识
     */
    private long modelId;

    /**
     * 管理范围缓存
     */
    private Map<String, BgmdControlParam> controlDims = new HashMap<String,BgmdControlParam>(16);

    /**
     * 科目缓存
     */
    private Map<String,Set<String>> accountMap = new HashMap<String,Set<String>>(16);

    /**
     * 是否是业务模型归口
     */
    private boolean isBgmd;

    /**
     * Clears the entity cache, both code collections and the error map, and restores
     * issysdimension. modelId, controlDims, accountMap and isBgmd keep their values, so a caller
     * must set these again or they carry over to the next run.
     */
    public void reset() {
        // clear() empties the map in place, so any reference obtained from a getter or passed to a
        // setter is emptied as well.
        entityFromCache.clear();
        issysdimension = true;
        numberSet.clear();
        numberList.clear();
        errorInfoMap.clear();
    }
    /**
     * Returns 0 until setModelId is called.
     */
    public long getModelId() {
        return modelId;
    }

    public void setModelId(long modelId) {
        this.modelId = modelId;
    }

    public Map<Integer, String> getErrorInfoMap() {
        return errorInfoMap;
    }

    public void setErrorInfoMap(Map<Integer, String> errorInfoMap) {
        this.errorInfoMap = errorInfoMap;
    }

    public Map<String, List<ContralCell>> getEntityFromCache() {
        return entityFromCache;
    }

    public void setEntityFromCache(Map<String, List<ContralCell>> entityFromCache) {
        this.entityFromCache = entityFromCache;
    }

    public boolean isIssysdimension() {
        return issysdimension;
    }

    public void setIssysdimension(boolean issysdimension) {
        this.issysdimension = issysdimension;
    }

    /**
     * The set cannot hold the same code twice. numberList keeps insertion order and keeps
     * duplicates.
     */
    public Set<String> getNumberSet() {
        return numberSet;
    }

    public void setNumberSet(Set<String> numberSet) {
        this.numberSet = numberSet;
    }

    public List<String> getNumberList() {
        return numberList;
    }

    public void setNumberList(List<String> numberList) {
        this.numberList = numberList;
    }

    public Map<String, BgmdControlParam> getControlDims() {
        return controlDims;
    }

    public void setControlDims(Map<String, BgmdControlParam> controlDims) {
        this.controlDims = controlDims;
    }

    /**
     * False by default, and reset does not change it.
     */
    public boolean isBgmd() {
        return isBgmd;
    }

    public void setBgmd(boolean bgmd) {
        isBgmd = bgmd;
    }

    /**
     * Not cleared by reset.
     */
    public Map<String, Set<String>> getAccountMap() {
        return accountMap;
    }

    public void setAccountMap(Map<String, Set<String>> accountMap) {
        this.accountMap = accountMap;
    }
}
