/*
 * Scratch data for one control call, shared by its steps. It holds the apply fields, write-off
 * scheme, source bill units, upstream id, models by id, scenario versions and members per model.
 * The collections are final and start empty, so callers fill them through the returned references.
 * The write-off, source units and upstream id start null. CalcBalance, for example, registers the
 * bill's model in getModel and fills the apply fields only when they are empty.
 */
package kd.epm.eb.control.impl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.control.face.IDataManager;
import kd.epm.eb.control.face.IWriteOff;

/**
 * 控制过程中的数据：控制字段、冲销方案、上游单据、模型及版本
 */
public class DataManager implements IDataManager {

    /**
     * The linked set keeps insertion order, and CalcBalance creates parameters in that order;
     * repeated fields are stored once.
     */
    private final Set<String> applyFields = new LinkedHashSet<>();
    private IWriteOff writeOff = null;
    private Map<String, HashSet<Long>> sourceBizUnit = null;
    private String upstreamId = null;
    /**
     * The linked map keeps models in the order they were added.
     */
    private final Map<Long, BizModel> models = new LinkedHashMap<>();
    private final Map<String, DynamicObject> scenVersion = new HashMap<>();
    private final Map<Long, Map<String, Map<String, Map<String, Object>>>> modelMembers = new HashMap<>();

    @Override
    public Set<String> getApplyFields() {
        return applyFields;
    }

    @Override
    public boolean hasWriteOff() {
        // Tests only for a non-null scheme; the scheme's content is not checked.
        return writeOff != null;
    }

    @Override
    public IWriteOff getWriteOff() {
        return writeOff;
    }

    @Override
    public void setWriteOff(IWriteOff writeOff) {
        this.writeOff = writeOff;
    }

    @Override
    public void setSourceBizUnit(Map<String, HashSet<Long>> sourceBizs) {
        this.sourceBizUnit = sourceBizs;
    }

    @Override
    public Map<String, HashSet<Long>> getSourceBizUnit() {
        return sourceBizUnit;
    }

    @Override
    public void setUpstreamId(String upsreamId) {
        this.upstreamId = upsreamId;
    }

    @Override
    public String getUpstreamId() {
        return upstreamId;
    }

    @Override
    public Map<Long, BizModel> getModel() {
        return models;
    }

    @Override
    public Map<String, DynamicObject> getScenVersion() {
        return scenVersion;
    }

    @Override
    public Map<Long, Map<String, Map<String, Map<String, Object>>>> getModelMembers() {
        return modelMembers;
    }

    @Override
    public void addModelMembers(Long modelId, Map<String, Map<String, Map<String, Object>>> members) {
        // Replaces any members stored earlier for the same model id.
        modelMembers.put(modelId, members);
    }
}
