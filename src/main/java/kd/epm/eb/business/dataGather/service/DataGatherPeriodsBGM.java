/*
 * Writes gathered values into a model's OLAP cube. Each entity's serialized map of dimension to
 * member is parsed and put into the dataset's dimension order. That ordered key sets one cell of
 * the money measure, and the whole cell set is then saved with one OlapServiceHelper call.
 */
package kd.epm.eb.business.dataGather.service;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.epm.eb.business.dataGather.entity.DataGatherDataSetEntity;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.ebcommon.common.enums.FacTabFieldDefEnum;
import kd.epm.eb.common.ebcommon.common.util.ObjectSerialUtil;
import kd.epm.eb.ebBusiness.serviceHelper.OlapServiceHelper;

/**
 * 预算管理（BGM）模型的保存：按体系的维度写入模型的立方体
 */
public class DataGatherPeriodsBGM {

    private static final DataGatherPeriodsBGM instance = new DataGatherPeriodsBGM();

    public static DataGatherPeriodsBGM getInstance() {
        return instance;
    }

    private DataGatherPeriodsBGM() {
    }

    public void saveOlapBgm(IModelCacheHelper modelCache, Long datasetId, List<DataGatherDataSetEntity> entities) {
        // A null or empty list saves nothing and makes no cube call.
        if (entities == null || entities.isEmpty()) {
            return;
        }
        // The dataset's dimension order is used for the CellSet, for each cell key and for the
        // save info, so all three stay aligned.
        String[] dims = modelCache.getDimensionNums(datasetId);
        String measure = FacTabFieldDefEnum.FIELD_MONEY.getField();
        CellSet cells = new CellSet(dims, new String[] {measure});
        cells.setFromQuery(false);
        for (DataGatherDataSetEntity entity : entities) {
            // getEbdim holds a serialized map of dimension number to member number.
            // getDimValueByDimOrd reorders it into the order of dims.
            LinkedHashMap<String, String> members = (LinkedHashMap<String, String>) ObjectSerialUtil.parseObject(entity.getEbdim(), LinkedHashMap.class);
            cells.set(DataGatherCommon.getDimValueByDimOrd(Arrays.asList(dims), members), measure, entity.getValue());
        }
        SaveCommandInfo saveInfo = new SaveCommandInfo();
        saveInfo.setMeasures(new String[] {measure});
        saveInfo.setDimensions(dims);
        // The target cube is picked by the model number from the cache.
        OlapServiceHelper.saveData(saveInfo, cells, modelCache.getModelobj().getNumber(), true, false);
    }
}
