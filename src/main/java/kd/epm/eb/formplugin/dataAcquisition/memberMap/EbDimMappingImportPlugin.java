/*
 * Runs an import dialog for dimension mapping data. Each upload to or removal from the attachment
 * panel updates a Base64-serialized list of file URLs kept in the page cache under "file_url". On
 * OK, the query string of each URL locates the uploaded file in the temp file cache, and each file
 * is imported with the caller's "importMessageMap" through EbDimMappingImportUtils. The shared
 * field errorFlag carries each file's result back to the click loop, and the dialog returns
 * "success" and closes only when no file failed. A download button, hidden on new data, serves a
 * bundled xlsx template.
 */
package kd.epm.eb.formplugin.dataAcquisition.memberMap;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.epm.eb.formplugin.mapping.EbDimMappingImportUtils;

/**
 * 基础资料映射-导入
 */
public class EbDimMappingImportPlugin extends AbstractFormPlugin implements UploadListener {

    private final static Log log = LogFactory.getLog(EbDimMappingImportPlugin.class);

    /**
     * Overwritten by handleInputStream for every imported file, so click must read it right after
     * each call; it holds only the most recent file's outcome.
     */
    private boolean errorFlag = false;

    private String AssistDataKey;
    private boolean hasAssistData = false;
    private String cellDataKey;
    private boolean isLevel;

    /**
     * Returns four fresh localized column headers, each loaded at call time: business data name
     * and number, then dimension member name and number.
     */
    public static String[] getHeadInfo(){
        return new String[]{getHeadBizName(),getHeadBizNumber(), getHeadDimName(),getHeadDimNumber()};
    }

    private static String getHeadBizName() {
        return ResManager.loadKDString("业务基础资料名称*", "EbDimMappingImportPlugin_39", "epm-eb-formplugin", new Object[0]);
    }
    private static String getHeadBizNumber() {
        return ResManager.loadKDString("业务基础资料编码*", "EbDimMappingImportPlugin_40", "epm-eb-formplugin", new Object[0]);
    }

    private static String getHeadDimName() {
        return ResManager.loadKDString("维度成员名称*", "EbDimMappingImportPlugin_41", "epm-eb-formplugin", new Object[0]);
    }
    private static String getHeadDimNumber() {
        return ResManager.loadKDString("维度成员编码*", "EbDimMappingImportPlugin_42", "epm-eb-formplugin", new Object[0]);
    }
    private static String getHeadExtBizName() {
        return ResManager.loadKDString("辅助业务基础资料名称*", "EbDimMappingImportPlugin_43", "epm-eb-formplugin", new Object[0]);
    }
    private static String getHeadExtBizNumber() {
        return ResManager.loadKDString("辅助业务基础资料编码*", "EbDimMappingImportPlugin_44", "epm-eb-formplugin", new Object[0]);
    }

    /**
     * Same layout as getHeadInfo, but the last two columns are the auxiliary business data name
     * and number instead of the dimension member columns.
     */
    public static String[] getWhiteheadInfo(){
        return new String[]{getHeadBizName(),getHeadBizNumber(), getHeadExtBizName(),getHeadExtBizNumber()};
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The template download button starts hidden when the dialog's data is created.
        getView().setVisible(Boolean.FALSE, new String[]{"btndownload"});
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Upload and remove events from the attachment panel are routed to upload and afterRemove,
        // which keep the "file_url" cache in step with the panel.
        this.addClickListeners(new String[]{"btnok","btndownload"});
        AttachmentPanel attach = getControl("attachmentpanelap");
        attach.addUploadListener(this);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if ("btnok".equals(((Button) evt.getSource()).getKey())) {
            TempFileCacheDownloadable fileCache = (TempFileCacheDownloadable) CacheFactory.getCommonCacheFactory().getTempFileCache();
            // 先从缓存中取出数据
            try {

                getModel().getValue("radiogroupfield");

                //文件url
                String file_url = getPageCache().get("file_url");
                // Null means nothing was uploaded, or every file was removed, because
                // setUrlPageCache stores null once its list becomes empty.
                if (file_url == null) {
                    throw new KDBizException(ResManager.loadKDString("请先上传导入数据", "EbDimMappingImportPlugin_0", "epm-eb-formplugin", new Object[0]));
                }
                List<String> file_urls = (List<String>) SerializationUtils.deSerializeFromBase64(file_url);

                boolean hsError = false;
                StringBuilder errorMsg = new StringBuilder();
                for(String s : file_urls) {
                    URL url = new URL(s);
                    //获取fileCacheDownloadable缓存的配置
                    String[] reqParams = url.getQuery().split("&");
                    Map<String, String> map = new HashMap<>(reqParams.length);
                    for (String param : reqParams) {
                        String[] p = param.split("=");
                        map.put(p[0], p[1]);
                    }

                    TempFileCacheDownloadable.Content content = fileCache.get(map.get("configKey"), map.get("id")); // 取得上传的文件
                    // A file that is no longer in the temp cache is skipped without adding a
                    // message or setting an error.
                    if (content == null) {
                        continue;
                    }

                    //处理导入文件
                    handleInputStream(content,errorMsg);
                    // Any single failing file marks the whole run as failed, while messages from
                    // every file accumulate in errorMsg.
                    if(errorFlag){
                        hsError = true;
                    }
                }

                // The success result is returned and the view closed only when no file failed;
                // collected messages are still shown afterwards.
                if(!hsError){
                    getView().setReturnData("success");
                    getView().returnDataToParent("success");
                    getView().close();
                }

                if(errorMsg.length() > 0){
                    getView().showErrorNotification(errorMsg.toString());
                }

            } catch (Exception e) {
                // Every exception, including the "upload first" KDBizException above, is logged
                // and rethrown as a new KDBizException that carries only the message text.
                log.error(e.getMessage());
                throw new KDBizException(e.getMessage());
            }
        }else if("btndownload".equals(((Button) evt.getSource()).getKey())){
            //下载导入模板
            InputStream inputStream = null;
            try {
                // The template is read from the classpath and stored in the temp file cache under
                // a localized file name; the client is sent a download action only when a
                // non-empty URL comes back.
                inputStream = this.getClass().getClassLoader().getResourceAsStream("whiteset/whiteset_template.xlsx");
                String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(ResManager.loadKDString("控制白名单导入模板.xlsx", "EbDimMappingImportPlugin_1", "epm-eb-formplugin", new Object[0])
                        , inputStream, 10000);
                if (StringUtils.isNotEmpty(url)) {
                    IClientViewProxy viewProxy = getView().getService(IClientViewProxy.class);
                    // 执行下载
                    viewProxy.addAction("download", url);
                }
            }finally {
                // The stream is closed in finally so it is released even if saving fails; a
                // failure to close is only logged.
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        log.error(e.getMessage());
                    }
                }
            }
        }
    }


    /**
     * 处理导入文件
     * @param content 文件内容
     */
    @SuppressWarnings("unchecked")
    private void handleInputStream(TempFileCacheDownloadable.Content content,StringBuilder errorMsg) {
        // The caller passes the message map as a Base64-serialized custom parameter, and it is
        // deserialized again for each file.
        Map<String,String> importMessageMap = (Map<String,String>)SerializationUtils.deSerializeFromBase64((String) getView().getFormShowParameter().getCustomParam("importMessageMap"));
        // importByStream reports success as true, so errorFlag holds its negation; messages are
        // appended into the shared errorMsg.
        errorFlag = !EbDimMappingImportUtils.get().importByStream(getView(),getModel(),content,importMessageMap,errorMsg);
    }


    @Override
    public void upload(UploadEvent evt) {
        // An upload adds the event's URLs to the cached list.
        setUrlPageCache(evt, Boolean.FALSE);
    }
    @Override
    public void afterRemove(UploadEvent evt) {
        // A removal drops the event's URLs from the cached list.
        setUrlPageCache(evt, Boolean.TRUE);
    }

    /**
     * 设置url的缓存
     * @param evt
     * @param isRemove
     */
    private void setUrlPageCache(UploadEvent evt, boolean isRemove) {
        // Loads the cached list or starts an empty one, then takes the "url" entry from each event
        // map. Adding does not check for duplicates, and removing drops only the first equal
        // entry. The list is written back, or null when it is empty.
        String urles = "";
        List<String> urls = null;
        if (getPageCache().get("file_url") == null) {
            urls = new ArrayList<>(16);
        } else {
            urls = (List<String>)SerializationUtils.deSerializeFromBase64(
                    (String) getPageCache().get("file_url"));
        }
        // 数据集合
        for (Object url : evt.getUrls()) {
            urles = ((Map<String, String>) url).get("url");
            if (isRemove) {
                urls.remove(urles);
            } else {
                urls.add(urles);
            }
        }

        if (urls.size() > 0) {
            getPageCache().put("file_url", SerializationUtils.serializeToBase64(urls));
        } else {
            getPageCache().put("file_url", null);
        }
    }


}
