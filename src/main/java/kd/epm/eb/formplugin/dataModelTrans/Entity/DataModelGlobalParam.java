/*
 * Shared state for a model import: lookup tables built from the imported JSON and from the
 * dimensions already in the system, plus the numbers and pkids that must be updated. One instance
 * is passed between import steps, each step writing maps through setters and later steps reading
 * them through getters. Nothing is initialised here, so every field reads as null until its setter
 * is called, and getters hand out the stored collections themselves, so changes made through them
 * are seen by every holder of this object.
 */
package kd.epm.eb.formplugin.dataModelTrans.Entity;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds its maps by reference and does no copying or validation, so keeping related maps
 * consistent with each other is the job of the code that fills them.
 */
public class DataModelGlobalParam {

    /**需要update的number*/
    private Map<String, Map<String, String>> needUpdateNumberMap;
    /**需要update的pkid*/
    private Map<String, Map<String, String>> needUpdatePKIDMap;
    /**json文件处所记录的维度成员number信息*/
    private Map<String, Map<String, String>> jsonDimNumberMap;
    /**引用子实体*/
    private Map<String, Collection<DataModelQuoteEntity>> quotes;
    /**使用特殊维度*/
    private List<Map<String, Object>> specialMapFromJson;

    /**
     * Nested map ending in Boolean values, with no initial value; a lookup on it before
     * setJsonDimNumberIsLeaf is called throws NullPointerException.
     */
    private Map<String, Map<String, Boolean>> jsonDimNumberIsLeaf;
    /**
     * Sets of Long ids keyed by string, null until set; because they are Sets, adding the same id
     * twice leaves a single entry.
     */
    private Map<String, Set<Long>> jsonDimMemberIsAreadyUsed;
    /**
     * Nested string-to-string map, null until setJsonDimParentAndMember is called.
     */
    private Map<String, Map<String, String>> jsonDimParentAndMember;

    /**系统中维度的信息*/
    //key:维度number value:维度的pkid
    private Map<String, String> dimenstionMap;
    //key:维度number value:维度下的成员number
    private Map<String, Set<String>> memberJsonMap;
    //key:维度number value:维度的mdentity表
    private Map<String, String> dimenstionDBMap;
    //key:维度number value:维度在模型下的dseq
    private Map<String, String> dimenstionDseqMap;
    //key:维度number value:维度的业务视图表
    private Map<String, String> viewDBMap;
    //key:维度number value:json中的维度的number
    private Map<String, String> dimenstionJsonMap;
    //key:json中的维度的number value:维度number
    private Map<String, String> viewJsonMap;
    /**dimset的导入的明细行维度number的set*/
    private Set<String> quoteLineSet;







    /**
     * Values are Collections, so whether duplicate quote entities are kept depends on the
     * collection type the caller passes in; this class stores it unchanged.
     */
    public Map<String, Collection<DataModelQuoteEntity>> getQuotes() {
        return quotes;
    }

    public void setQuotes(Map<String, Collection<DataModelQuoteEntity>> quotes) {
        this.quotes = quotes;
    }

    public Map<String, Map<String, String>> getNeedUpdateNumberMap() {
        return needUpdateNumberMap;
    }

    public void setNeedUpdateNumberMap(Map<String, Map<String, String>> needUpdateNumberMap) {
        this.needUpdateNumberMap = needUpdateNumberMap;
    }

    public Map<String, Map<String, String>> getNeedUpdatePKIDMap() {
        return needUpdatePKIDMap;
    }

    public void setNeedUpdatePKIDMap(Map<String, Map<String, String>> needUpdatePKIDMap) {
        this.needUpdatePKIDMap = needUpdatePKIDMap;
    }

    public Map<String, Map<String, String>> getJsonDimNumberMap() {
        return jsonDimNumberMap;
    }

    public void setJsonDimNumberMap(Map<String, Map<String, String>> jsonDimNumberMap) {
        this.jsonDimNumberMap = jsonDimNumberMap;
    }

    public List<Map<String, Object>> getSpecialMapFromJson() {
        return specialMapFromJson;
    }

    public void setSpecialMapFromJson(List<Map<String, Object>> specialMapFromJson) {
        this.specialMapFromJson = specialMapFromJson;
    }

    public Map<String, String> getDimenstionMap() {
        return dimenstionMap;
    }

    public void setDimenstionMap(Map<String, String> dimenstionMap) {
        this.dimenstionMap = dimenstionMap;
    }

    public Map<String, Set<String>> getMemberJsonMap() {
        return memberJsonMap;
    }

    public void setMemberJsonMap(Map<String, Set<String>> memberJsonMap) {
        this.memberJsonMap = memberJsonMap;
    }

    public Map<String, String> getDimenstionDBMap() {
        return dimenstionDBMap;
    }

    public void setDimenstionDBMap(Map<String, String> dimenstionDBMap) {
        this.dimenstionDBMap = dimenstionDBMap;
    }

    public Map<String, String> getDimenstionDseqMap() {
        return dimenstionDseqMap;
    }

    public void setDimenstionDseqMap(Map<String, String> dimenstionDseqMap) {
        this.dimenstionDseqMap = dimenstionDseqMap;
    }

    public Map<String, String> getViewDBMap() {
        return viewDBMap;
    }

    public void setViewDBMap(Map<String, String> viewDBMap) {
        this.viewDBMap = viewDBMap;
    }

    public Map<String, String> getDimenstionJsonMap() {
        return dimenstionJsonMap;
    }

    public void setDimenstionJsonMap(Map<String, String> dimenstionJsonMap) {
        this.dimenstionJsonMap = dimenstionJsonMap;
    }

    /**
     * Per the field comments, viewJsonMap runs from JSON number to dimension number and
     * dimenstionJsonMap the other way, so setting one without the matching other leaves the two
     * directions disagreeing.
     */
    public Map<String, String> getViewJsonMap() {
        return viewJsonMap;
    }

    public void setViewJsonMap(Map<String, String> viewJsonMap) {
        this.viewJsonMap = viewJsonMap;
    }

    /**
     * Returns the live set, so adding a dimension number through it changes the set held here;
     * null until setQuoteLineSet is called.
     */
    public Set<String> getQuoteLineSet() {
        return quoteLineSet;
    }

    public void setQuoteLineSet(Set<String> quoteLineSet) {
        this.quoteLineSet = quoteLineSet;
    }

    public Map<String, Map<String, Boolean>> getJsonDimNumberIsLeaf() {
        return jsonDimNumberIsLeaf;
    }

    public void setJsonDimNumberIsLeaf(Map<String, Map<String, Boolean>> jsonDimNumberIsLeaf) {
        this.jsonDimNumberIsLeaf = jsonDimNumberIsLeaf;
    }

    public Map<String, Set<Long>> getJsonDimMemberIsAreadyUsed() {
        return jsonDimMemberIsAreadyUsed;
    }

    public void setJsonDimMemberIsAreadyUsed(Map<String, Set<Long>> jsonDimMemberIsAreadyUsed) {
        this.jsonDimMemberIsAreadyUsed = jsonDimMemberIsAreadyUsed;
    }

    public Map<String, Map<String, String>> getJsonDimParentAndMember() {
        return jsonDimParentAndMember;
    }

    public void setJsonDimParentAndMember(Map<String, Map<String, String>> jsonDimParentAndMember) {
        this.jsonDimParentAndMember = jsonDimParentAndMember;
    }
}
