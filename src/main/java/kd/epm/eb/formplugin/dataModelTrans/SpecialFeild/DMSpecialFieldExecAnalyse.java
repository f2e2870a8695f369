/*
 * Rewrites the dimension and member IDs inside a Base64-serialized SchemeDimension during import.
 * The current line's value is deserialized, and then the page, column and row dimension lists are
 * processed in turn. Each dimension ID is mapped in t_eb_dimension, and each member ID in a table
 * chosen from that dimension's number. The object is then re-serialized to Base64 and stored back
 * on the line. The instance is created eagerly when the class loads.
 */
package kd.epm.eb.formplugin.dataModelTrans.SpecialFeild;

import java.util.List;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.execanalyse.SchemeDimension;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.dataModelTrans.Entity.DataModelCurrentLine;
import kd.epm.eb.formplugin.dataModelTrans.Entity.DataModelGlobalParam;
import kd.epm.eb.formplugin.dataModelTrans.Entity.DataModelInnerParam;
import kd.epm.eb.formplugin.dataModelTrans.Import.Service.DataModelImportGetNewValue;

public class DMSpecialFieldExecAnalyse {

    private final static DMSpecialFieldExecAnalyse instance = new DMSpecialFieldExecAnalyse();


    public static DMSpecialFieldExecAnalyse getInstance() {
        return instance;
    }


    public void getSpecialFieldString_Import(DataModelInnerParam innerParam, DataModelGlobalParam globalParams) {
        DataModelCurrentLine currentLine = innerParam.getCurrentLine();
        Object value = currentLine.getValue();
        if (null == value || StringUtils.isEmpty(value.toString())) {
            //如果本身是空的字符串，就忽略处理。
            return;
        }
        // The value must deserialize to a SchemeDimension; any other object makes this cast throw
        // ClassCastException.
        SchemeDimension schemeDimension = (SchemeDimension) SerializationUtils.deSerializeFromBase64(value.toString());
        // schemeDimension 里面有三个list:pageDimensions，colDimensions,rowDimensions，针对这三个做处理
        replaceDimensionInfos(schemeDimension.getPageDimensions(), innerParam, globalParams);
        replaceDimensionInfos(schemeDimension.getColDimensions(), innerParam, globalParams);
        replaceDimensionInfos(schemeDimension.getRowDimensions(), innerParam, globalParams);

        // The rewritten object replaces the original Base64 text, so every later step of the
        // import sees the target IDs.
        innerParam.getCurrentLine().setValue(SerializationUtils.serializeToBase64(schemeDimension));
    }

    private void replaceDimensionInfos(List<Dimension> dimensions, DataModelInnerParam innerParam, DataModelGlobalParam globalParams) {
        for (Dimension dimension : dimensions) {
            // The mapped value is parsed with Long.parseLong, so the lookup has to return a
            // numeric string.
            dimension.setId(Long.parseLong(DataModelImportGetNewValue.getInstance().getTargetValue(dimension.getId().toString(), "t_eb_dimension", globalParams, innerParam)));
            replaceMemberIds(dimension, globalParams, innerParam);
        }
    }

    private void replaceMemberIds(Dimension dimension, DataModelGlobalParam globalParams, DataModelInnerParam innerParam) {
        // The member table depends on the dimension number, not its ID. Replacing the dimension ID
        // first therefore does not change which table is used.
        String number = dimension.getNumber();
        //按维度编码取成员所在表
        String table = SysDimensionEnum.getMemberTableByNumber(number);
        List<Member> members = dimension.getMembers();
        for (Member member : members) {
            member.setId(Long.parseLong(DataModelImportGetNewValue.getInstance().getTargetValue(member.getId().toString(), table, globalParams, innerParam)));
        }
    }


}
