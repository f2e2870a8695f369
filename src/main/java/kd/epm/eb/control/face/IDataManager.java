/*
 * Declares lookup state shared during a control run. It holds apply fields, a write-off handler
 * with a separate hasWriteOff test, and source business units as string-keyed id sets. It also
 * holds an upstream id and per-model caches keyed by model id.
 */
package kd.epm.eb.control.face;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.common.model.BizModel;

public interface IDataManager {

    public Set<String> getApplyFields();

    public boolean hasWriteOff();

    public IWriteOff getWriteOff();

    public void setWriteOff(IWriteOff writeOff);

    public void setSourceBizUnit(Map<String, HashSet<Long>> sourceBizs);

    public Map<String, HashSet<Long>> getSourceBizUnit();

    public void setUpstreamId(String upsreamId);

    public String getUpstreamId();

    public Map<Long, BizModel> getModel();

    /**
     * eb_budgetmodel 实际取 bgm_model 方案时，取同名版本对应的方案
     */
    public Map<String, DynamicObject> getScenVersion();

    /**
     * 存放实际数设置成员及bgm_model 相关配置，包含相关维度设置，模型编码
     */
    public Map<Long, Map<String, Map<String, Map<String, Object>>>> getModelMembers();

    /**
     * Adds one model's nested member settings under its id, in the same shape as one value of
     * getModelMembers.
     */
    public void addModelMembers(Long modelId, Map<String, Map<String, Map<String, Object>>> members);


}
