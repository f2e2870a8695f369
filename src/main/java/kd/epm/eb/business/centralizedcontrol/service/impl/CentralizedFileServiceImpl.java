/*
 * Exports selected centralized-control records into the classpath template, imports uploaded
 * workbooks, and serves the empty template for download. Export and template download both load
 * TEMPLATE_PATH and add a dimension-range sheet through the inherited createDimRangeSheet before
 * sending the workbook to the client. Import stores the model id and a non-bgmd flag in
 * CentralizedImportContext, reads cached upload streams into workbooks, and passes them to
 * importData. Each of the three service methods resets CentralizedImportContext in finally.
 * Failures are logged and shown as tip notifications instead of being rethrown, except non-IO
 * errors during template download.
 */
package kd.epm.eb.business.centralizedcontrol.service.impl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.business.centralizedcontrol.constants.ImportHeaderConstants;
import kd.epm.eb.business.centralizedcontrol.context.CentralizedImportContext;
import kd.epm.eb.business.centralizedcontrol.service.CentralizedFileService;
import kd.epm.eb.common.utils.StringUtils;

import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class CentralizedFileServiceImpl extends  CetralizedFileServiceBase implements CentralizedFileService {

    private CentralizedFileServiceImpl(){
    }

    private static final Log log = LogFactory.getLog(CentralizedFileServiceImpl.class);

    /**
     * 单例
     */
    private static final CentralizedFileServiceImpl INSTANCE = new CentralizedFileServiceImpl();

    /**
     * 获取单例
     */
    public static CentralizedFileServiceImpl getInstance() {
        return INSTANCE;
    }

    /**
     * Each loaded record fills one sheet row, plus one more row for each additional orgrange
     * entry.
     */
    @Override
    public void exportExcel(Object[] ids,IFormView view,IPageCache pageCache, long modelId) {
        InputStream resourceAsStream = null;
        try{
            DynamicObject[] exportDataList = BusinessDataServiceHelper.load(ids, BusinessDataServiceHelper.newDynamicObject("eb_centralized_entity").getDynamicObjectType());
            resourceAsStream = CentralizedFileServiceImpl.class.getClassLoader().getResourceAsStream(ImportHeaderConstants.TEMPLATE_PATH);
            if(resourceAsStream == null){
                view.showTipNotification(ResManager.loadKDString("归口管控方案模板.xlsx文件不存在,请联系管理员。","CentralizedFileServiceImpl_5","epm-eb-business"));
                return;
            }
            XSSFWorkbook xssfWorkbook = new XSSFWorkbook(resourceAsStream);
            XSSFSheet sheet = xssfWorkbook.getSheetAt(0);
            // rowNum advances across all records. cellNum is reset to 0 after each record.
            int rowNum = ImportHeaderConstants.DATA_ROW_INDEX;
            int cellNum = 0;
            for(DynamicObject dynamicObject : exportDataList){
                XSSFRow row = getRow(sheet, rowNum++);
                String number = dynamicObject.getString("number");
                getCell(row,cellNum++).setCellValue(number);

                String text0 = dynamicObject.getString("text0");
                getCell(row,cellNum++).setCellValue(text0);

                // The account field holds several values joined with '@'. They are split and
                // passed to arrayToString, and the result goes into one cell.
                String[] accounts = dynamicObject.getString("account").split("@");
                String account = arrayToString(accounts,"number");
                getCell(row,cellNum++).setCellValue(account);

                String description = dynamicObject.getString("description");
                getCell(row,cellNum++).setCellValue(description);

                String controlDimension = dynamicObject.getString("dimension.number");
                getCell(row,cellNum++).setCellValue(controlDimension);

                DynamicObjectCollection entryEntity =  dynamicObject.getDynamicObjectCollection("orgrange");
                // Worked example: a record with two entries writes columns 0 to 11 on row 5. It
                // then opens row 6 at column 5 for the second entry, and the next record starts at
                // row 7, column 0.
                for(int i = 0 ; i < entryEntity.size();i++){
                    // The plan number is the 1-based position of the entry within this record.
                    getCell(row,cellNum++).setCellValue(i+1);

                    DynamicObject entryObject = entryEntity.get(i);
                    String range = entryObject.getString("entity.name");
                    getCell(row,cellNum++).setCellValue(range);

                    String entity = entryObject.getString("entity.number");
                    getCell(row,cellNum++).setCellValue(entity);

                    String[] dimensionranges = entryObject.getString("dimensionrange").split("@");
                    String dimensionrangeName = arrayToString(dimensionranges,"name");
                    getCell(row,cellNum++).setCellValue(dimensionrangeName);
                    String dimensionrangeNumber = arrayToString(dimensionranges,"number");
                    getCell(row,cellNum++).setCellValue(dimensionrangeNumber);

                    // The entity range is optional. When it is empty, the last two columns of that
                    // row stay blank.
                    if(StringUtils.isNotEmpty(entryObject.getString("entityrange"))){
                        String[] entityranges = entryObject.getString("entityrange").split("@");
                        String entityrangeName = arrayToString(entityranges,"name");
                        String entityrangeNumber = arrayToString(entityranges,"number");
                        getCell(row,cellNum++).setCellValue(entityrangeName);
                        getCell(row,cellNum++).setCellValue(entityrangeNumber);
                    }
                    /**
                     * 最后一条不需要新增行，续行从方案号列开始
                     */
                    if(i + 1 < entryEntity.size()){
                       row = getRow(sheet, rowNum++);
                       // Index 5 is the plan-number column, so columns 0 to 4 appear only on a
                       // record's first row.
                       cellNum = 5;
                    }
                }
                // Resets the column so the next record starts at column 0.
                cellNum = 0;

            }
            // 插入维度成员配置
            createDimRangeSheet(xssfWorkbook, pageCache, modelId);
            //下载Excel
            downLoad(xssfWorkbook,ResManager.loadKDString("归口管控方案引出","CentralizedFileServiceImpl_6","epm-eb-business"),view);
        }catch (Exception e){
            // Any failure while loading, filling or downloading ends here, so no partial file is
            // sent.
            log.error(e);
            view.showTipNotification(ResManager.loadKDString("归口管控方案引出发生异常,请联系管理员。","CentralizedFileServiceImpl_7","epm-eb-business"));
        }finally {
            CentralizedImportContext.reset();
            try {
                // The stream is still null when the template was missing or the load failed first.
                if(resourceAsStream!=null) {
                    resourceAsStream.close();
                }
            } catch (IOException e) {
                log.error(e);
            }
        }
    }


    /**
     * 导入Excel
     */
    @Override
    public void importExcel(IPageCache pageCache, IFormView view, long modelId){
        // Stored before any workbook is read, so the import run sees this model and the non-bgmd
        // mode.
        CentralizedImportContext.get().setModelId(modelId);
        CentralizedImportContext.get().setBgmd(false);

        try {
            // Upload streams are taken from the page cache and parsed into XSSF workbooks before
            // validation.
            List<InputStream> importStreamFromCache = getImportStreamFromCache(pageCache);
            List<XSSFWorkbook> xssfWorkbooks = getXssFWorkBook(importStreamFromCache);
            //Excel数据校验并存储数据
            importData(xssfWorkbooks,view);
        }catch (KDBizException bizException){
            // Business exceptions show their own message. Any other exception shows a generic
            // message.
            log.error(bizException);
            view.showTipNotification(bizException.getMessage());
        }catch (Exception exp){
            log.error(exp);
            view.showTipNotification(ResManager.loadKDString("引入异常, 请联系管理员。","CentralizedFileServiceImpl_56","epm-eb-business"));
        }finally {
            // Clears the shared context so the next run starts without this run's data.
            CentralizedImportContext.reset();
        }
    }


    @Override
    public void downLoadExcel(IFormView view,IPageCache pageCache, long modelId){
        ByteArrayOutputStream outStream = null;
        ByteArrayInputStream inStream = null;
        InputStream tempInStream = null;
        try {
            tempInStream = CentralizedFileServiceImpl.class.getClassLoader().getResourceAsStream(ImportHeaderConstants.TEMPLATE_PATH);
            if(tempInStream == null){
                view.showTipNotification(ResManager.loadKDString("归口管控方案模板.xlsx文件不存在,请联系管理员。","CentralizedFileServiceImpl_5","epm-eb-business"));
                return;
            }
            XSSFWorkbook workbook = new XSSFWorkbook(tempInStream);
            // 插入维度成员配置
            createDimRangeSheet(workbook, pageCache, modelId);
            outStream = new ByteArrayOutputStream();
            workbook.write(outStream);
            outStream.flush();
            // The workbook bytes are copied into a fresh input stream because saveAsUrl reads from
            // a stream.
            inStream = new ByteArrayInputStream(outStream.toByteArray());
            String url = CacheFactory.getCommonCacheFactory().getTempFileCache()
                    .saveAsUrl(ResManager.loadKDString("归口管控方案引入模板.xlsx", "CentralizedFileServiceImpl_51","epm-eb-business"), inStream, 10000);
            // Tells the client to download the temporary file from the returned URL.
            view.getService(IClientViewProxy.class).addAction("download", url);
        }catch (IOException e){
            log.error(e);
            view.showTipNotification(ResManager.loadResFormat("模板下载发生异常, 请联系管理员。%1","CentralizedFileServiceImpl_57","epm-eb-business",e.getMessage()));
        }finally {
            try {
                if(tempInStream!=null) {
                    tempInStream.close();
                }
                if(outStream!=null) {
                    outStream.close();
                }
                if(inStream!=null) {
                    inStream.close();
                }
            } catch (IOException e) {
                log.error(e);
            } 
            // Runs after the stream-closing attempts, whether or not the download succeeded.
            CentralizedImportContext.reset();
        }
    }

}
