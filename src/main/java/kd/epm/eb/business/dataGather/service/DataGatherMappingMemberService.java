/*
 * Turns a set of member mapping ids into mapping objects for data gathering. The public entry
 * point logs and hands non-empty ids to a query that loads the form rows with a fixed field list.
 * That query copies each enabled row's header fields, then passes the row to a partitioning step
 * that builds entry objects through DataGatherMappingMemberEntryService and files them by base
 * type and range. The class is a lazily created singleton and holds no mutable state beyond its
 * logger.
 */
package kd.epm.eb.business.dataGather.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.business.dataGather.entity.DataGatherMappingMember;
import kd.epm.eb.business.dataGather.entity.DataGatherMappingMemberEntry;
import kd.epm.eb.common.enums.RangeEnum;

/**
 * Loads member mappings from eb_ebdimmembermap, keeps only enabled ones, and sorts each mapping's
 * entries into three ordered lists.
 */
public class DataGatherMappingMemberService {

    /**
     * Passed to DataGatherCommon.doLogWithTime so the start of each query and the empty-input case
     * are logged with a time.
     */
    private static final Log log = LogFactory.getLog(DataGatherMappingMemberService.class);


    /**
     * Holder idiom: the JVM creates the instance once, when getInstance first touches InnerClass,
     * so no locking is needed.
     */
    private static class InnerClass {
        private static DataGatherMappingMemberService instance = new DataGatherMappingMemberService();
    }

    public static DataGatherMappingMemberService getInstance() {
        return InnerClass.instance;
    }

    /**
     * Private so the holder is the only place an instance is made.
     */
    private DataGatherMappingMemberService(){
    }
    
    /**
     * Returns null for null or empty ids and when nothing is found. When rows exist but none is
     * enabled, the result is an empty list instead.
     */
    public List<DataGatherMappingMember> getDataGatherMappingMember(Set<Long> memberMappingIDs){
    	// Starts as null, so the empty-input branch returns null rather than an empty list.
    	List<DataGatherMappingMember> dimMppings = null;
        if(memberMappingIDs != null && memberMappingIDs.size() != 0) {
            DataGatherCommon.doLogWithTime(0, "begin queryMemberMapping: ", log);
            // 查询成员映射
            dimMppings = this.queryMemberMapping(memberMappingIDs);
        }
        else {
        	DataGatherCommon.doLogWithTime(0, "memberMappingIDs is null or 0 ", log);
        }
        return dimMppings;
    }

    /**
     * 查询成员映射
     * @param memberMappingIDs 映射id
     * @return 成员映射实体
     */
    private List<DataGatherMappingMember> queryMemberMapping(Set<Long> memberMappingIDs) {
        // Repeats the caller's check, so this method also returns null on its own for null or
        // empty ids.
        if(memberMappingIDs == null || memberMappingIDs.size() == 0) {
            return null;
        }
        // The header fields, the entry fields under entryentity, and the model reference, which is
        // read below as model.id, model.name and model.shownumber.
        String selectFields="id,number,name,model,businessbasedata,businessbasedataname,dimnumber,dimname,enable,useassistdata," +
                //增加附加字段
                "businessbasedataext,businessbasedatanameext," +
                "entryentity.entrystatus,entryentity.bizmember," +
                "entryentity.biznumber,entryentity.showbizmember,entryentity.bizmemberext," +
                "entryentity.biznumberext,entryentity.showbizmemberext,entryentity.dimmember," +
                "entryentity.showdimmember,entryentity.dimmemnumber,entryentity.range," +
                //多业务数据
                "usemorebussdata,entryentity.morebussdata ";
        // Matches rows whose id is any of the given ids.
        QFilter qFilter = new QFilter("id","in",memberMappingIDs);
        String formID="eb_ebdimmembermap";
        // 存放查询到的数据
        List<DataGatherMappingMember> returns = new ArrayList<>(DataGatherCommon.initSize);
        DynamicObject[] dataRows = BusinessDataServiceHelper.load(formID,selectFields,qFilter.toArray());
        // Returns null here, while rows that are all disabled yield an empty list below.
        if(dataRows == null || dataRows.length == 0) {
            return null;
        }

        // Returned mappings keep the order of the loaded rows.
        for(DynamicObject dataRow : dataRows){
        	// Disabled mappings are dropped, so every returned mapping has enable set to true.
        	if(dataRow.getBoolean("enable")) {
        		DataGatherMappingMember memberMapping = new DataGatherMappingMember();
                // Always true at this point, since only enabled rows reach here.
                memberMapping.setEnable(dataRow.getBoolean("enable"));
                memberMapping.setUseMoreBussData(dataRow.getBoolean("usemorebussdata"));
                memberMapping.setFID(dataRow.getLong("id"));
                memberMapping.setName(dataRow.getString("name"));
                memberMapping.setNumber(dataRow.getString("number"));
                memberMapping.setBusinessBaseData(dataRow.getString("businessbasedata"));
                memberMapping.setBusinessBaseDataName(dataRow.getString("businessbasedataname"));
                memberMapping.setUseAssistData(dataRow.getBoolean("useassistdata"));

                //附加字段 编码和名称
                memberMapping.setBusinessBaseDataExt(dataRow.getString("businessbasedataext"));
                memberMapping.setBusinessBaseDataExtName(dataRow.getString("businessbasedatanameext"));
                //维度信息（模型）
                memberMapping.setDimKey(dataRow.getString("dimnumber"));
                memberMapping.setDimKeyName(dataRow.getString("dimname"));
                memberMapping.setModelID(dataRow.getLong("model.id"));
                memberMapping.setModelName(dataRow.getString("model.name"));
                memberMapping.setModelNumber(dataRow.getString("model.shownumber"));


                // Entries are partitioned before the mapping is added, so callers see the lists
                // already filled.
                this.setMemberMappingEntrys(memberMapping,dataRow);
                returns.add(memberMapping);
			}
        }
        return returns;
    }

    /**
     * 设置成员映射行数据
     * @param memberMapping 待设置的成员映射实体
     * @param dataRow 成员映射源数据
     */
    private void setMemberMappingEntrys(DataGatherMappingMember memberMapping, DynamicObject dataRow){
        // A null row leaves all three entry lists unset on the mapping.
        if(dataRow == null) {
            return;
        }
         List<DataGatherMappingMemberEntry> first = new ArrayList<>(DataGatherCommon.initSize);
        List<DataGatherMappingMemberEntry> secont = new ArrayList<>(DataGatherCommon.initSize);
        //  最后一批数据，组织
        List<DataGatherMappingMemberEntry> last = new ArrayList<>(DataGatherCommon.initSize);

        // Without an entry collection, the three entry lists are left unset rather than set to
        // empty.
        DynamicObjectCollection dt = (DynamicObjectCollection)dataRow.get("entryentity");
        if(dt == null){
            return;
        }
        
        // Each entry object is built once, then routed to exactly one of the three lists.
        for(int i = 0;i < dt.size();i++){
            // 获取实体数据
            DataGatherMappingMemberEntry memberEntryMapping = DataGatherMappingMemberEntryService.getInstance().getDataGatherMappingMemberEntry((DynamicObject)dt.get(i));
            // 获取取值范围
            int range = dt.get(i).getInt("range");
            // The entry's own base type applies only when multiple business data is on. Otherwise
            // the header's business base data decides for every entry.
            String baseType = dt.get(i).getString("morebussdata");
            if(!memberMapping.getUseMoreBussData()) {
            	baseType = memberMapping.getBusinessBaseData();
            }
            // 优先取值的
            if(!"gl_org".equals(baseType) && range == RangeEnum.ONLY.getIndex()){
                first.add(memberEntryMapping);
            }
            else if("gl_org".equals(baseType)){
                // 最后的值
                last.add(memberEntryMapping);
            }
            else{
                // 其他的值
                secont.add(memberEntryMapping);
            }
        }
        // When the collection exists, all three lists are set even if empty, each in the order the
        // entries were read.
        memberMapping.setMemberMappingEntryFirst(first);
        memberMapping.setMemberMappingEntry(secont);
        memberMapping.setMemberMappingEntryLast(last);
    }
}
