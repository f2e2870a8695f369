/*
 * Holds the header labels, template resource paths and row offset shared by the
 * centralized-control Excel export, template download and import. Each label comes from ResManager
 * when the class is initialized. IMPORT_HEADER has twelve labels, and its order matches the cells
 * the export writes, one for each index. BGMD_IMPORT_HEADER repeats that list and inserts a
 * business-model name and code pair after the first label, giving fourteen.
 */
package kd.epm.eb.business.centralizedcontrol.constants;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;

public class ImportHeaderConstants {

    /**
     * The class holds only static members, so instances carry no state.
     */
    public ImportHeaderConstants() {
    }

    /**
     * Index order here must match the export's write order: indexes 0 to 4 describe the record,
     * and indexes 5 to 11 describe one orgrange entry. A record with several entries therefore
     * continues on extra rows starting at index 5, the plan-number label.
     */
    public static final List<String> IMPORT_HEADER = Arrays.asList(ResManager.loadKDString("编码*", "CentralizedFileServiceImpl_16", "epm-eb-business"),
            ResManager.loadKDString("科目名称", "CentralizedFileServiceImpl_17", "epm-eb-business"),
            ResManager.loadKDString("科目编码*", "CentralizedFileServiceImpl_18", "epm-eb-business"),
            ResManager.loadKDString("说明", "CentralizedFileServiceImpl_19", "epm-eb-business"),
            ResManager.loadKDString("归口管理范围*", "CentralizedFileServiceImpl_20", "epm-eb-business"),
            ResManager.loadKDString("方案号",  "CentralizedFileServiceImpl_21", "epm-eb-business"),
            ResManager.loadKDString("归口组织名称", "CentralizedFileServiceImpl_22", "epm-eb-business"),
            ResManager.loadKDString("归口组织编码*", "CentralizedFileServiceImpl_23", "epm-eb-business"),
            ResManager.loadKDString("管控范围名称", "CentralizedFileServiceImpl_24", "epm-eb-business"),
            ResManager.loadKDString("管控范围编码*", "CentralizedFileServiceImpl_25", "epm-eb-business"),
            ResManager.loadKDString("组织范围名称", "CentralizedFileServiceImpl_26", "epm-eb-business"),
            ResManager.loadKDString("组织范围编码", "CentralizedFileServiceImpl_27", "epm-eb-business"));


    /**
     * The export writes its first data row at this sheet row index, so rows 0 to 4 of the template
     * sheet are left as loaded.
     */
    public static final Integer DATA_ROW_INDEX = 5;

    /**
     * Loaded through the class loader by both the export and the template download. If the
     * resource is missing, either method shows a tip notification and returns without producing a
     * file.
     */
    public static final String TEMPLATE_PATH = "excel/centralized/importTemplate.xlsx";

    public static final int DIVIDE_INDEX = 10;

    /**
     * 导入表头
     */
    public static final List<String> BGMD_IMPORT_HEADER = Arrays.asList(ResManager.loadKDString("编码*", "CentralizedFileServiceImpl_16", "epm-eb-business"),
            ResManager.loadKDString("业务模型名称", "ImportHeaderConstants_0", "epm-eb-business"),
            ResManager.loadKDString("业务模型编码*", "ImportHeaderConstants_1", "epm-eb-business"),
            ResManager.loadKDString("科目名称", "CentralizedFileServiceImpl_17", "epm-eb-business"),
            ResManager.loadKDString("科目编码*", "CentralizedFileServiceImpl_18", "epm-eb-business"),
            ResManager.loadKDString("说明", "CentralizedFileServiceImpl_19", "epm-eb-business"),
            ResManager.loadKDString("归口管理范围*", "CentralizedFileServiceImpl_20", "epm-eb-business"),
            ResManager.loadKDString("方案号",  "CentralizedFileServiceImpl_21", "epm-eb-business"),
            ResManager.loadKDString("归口组织名称", "CentralizedFileServiceImpl_22", "epm-eb-business"),
            ResManager.loadKDString("归口组织编码*", "CentralizedFileServiceImpl_23", "epm-eb-business"),
            ResManager.loadKDString("管控范围名称", "CentralizedFileServiceImpl_24", "epm-eb-business"),
            ResManager.loadKDString("管控范围编码*", "CentralizedFileServiceImpl_25", "epm-eb-business"),
            ResManager.loadKDString("组织范围名称", "CentralizedFileServiceImpl_26", "epm-eb-business"),
            ResManager.loadKDString("组织范围编码", "CentralizedFileServiceImpl_27", "epm-eb-business"));

    /**
     * 导入模板
     */
    public static final String BGMD_TEMPLATE_PATH = "excel/centralized/bgmdimportTemplate.xlsx";

}
