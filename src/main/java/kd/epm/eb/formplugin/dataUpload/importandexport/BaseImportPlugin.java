/*
 * Keeps the list of files uploaded to the dialog's attachment panel in the page cache and opens
 * them as Excel workbooks when asked. registerListener hooks this plugin to the panel. Each upload
 * or removal then reads the cached list, adds or drops the event's URLs and writes the list back
 * as Base64, so it lasts from one request to the next. Subclasses call getXSSFWorkbooks when the
 * user acts on the upload. It looks up each URL's configKey and id query parameters in the
 * temporary-file cache and reads each file found as an xlsx workbook.
 */
package kd.epm.eb.formplugin.dataUpload.importandexport;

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
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.epm.eb.formplugin.AbstractFormPlugin;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * An import dialog: the files uploaded to its attachment panel ("attachmentpanelap") are kept as
 * URLs in the page cache ("file_url") and read back as workbooks.
 */
public abstract class BaseImportPlugin extends AbstractFormPlugin implements UploadListener {

    private static final String ATTACHMENT_PANEL = "attachmentpanelap";
    private static final String FILE_URL = "file_url";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        AttachmentPanel attachment = getControl(ATTACHMENT_PANEL);
        // A form without the panel gets no listener, and its uploads are never recorded.
        if (attachment != null) {
            attachment.addUploadListener(this);
        }
    }

    @Override
    public void upload(UploadEvent evt) {
        updateUrls(evt, false);
    }

    @Override
    public void afterRemove(UploadEvent evt) {
        updateUrls(evt, true);
    }

    @SuppressWarnings("unchecked")
    private List<String> getUrls() {
        String cached = getPageCache().get(FILE_URL);
        // A missing cache key means nothing was uploaded yet, and a new empty list is returned so
        // updateUrls can add to it.
        return cached == null ? new ArrayList<>(4) : (List<String>) SerializationUtils.deSerializeFromBase64(cached);
    }

    @SuppressWarnings("unchecked")
    private void updateUrls(UploadEvent evt, boolean remove) {
        List<String> urls = getUrls();
        // Each entry of the event is a map, and only its "url" value is kept.
        for (Object url : evt.getUrls()) {
            String value = ((Map<String, String>) url).get("url");
            if (remove) {
                // List.remove drops only the first equal entry, so a URL added twice needs two
                // removals.
                urls.remove(value);
            } else {
                urls.add(value);
            }
        }
        // An emptied list is stored as null, so getUrls later gives the same empty list as before
        // any upload, and getXSSFWorkbooks refuses it.
        getPageCache().put(FILE_URL, urls.isEmpty() ? null : SerializationUtils.serializeToBase64(urls));
    }

    /** The uploaded files as workbooks, in upload order; refused when nothing was uploaded. */
    protected List<XSSFWorkbook> getXSSFWorkbooks() {
        List<String> urls = getUrls();
        if (urls.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("请先上传导入数据", "BaseImportPlugin_0", "epm-eb-formplugin"));
        }
        TempFileCacheDownloadable fileCache = (TempFileCacheDownloadable) CacheFactory.getCommonCacheFactory().getTempFileCache();
        List<XSSFWorkbook> books = new ArrayList<>(urls.size());
        for (String url : urls) {
            TempFileCacheDownloadable.Content content = fileCache.get(queryParam(url, "configKey"), queryParam(url, "id"));
            // A URL whose file is no longer in the temporary cache is skipped without error, so
            // the result can hold fewer workbooks than there are URLs.
            if (content == null) {
                continue;
            }
            try (InputStream in = content.getInputStream()) {
                books.add(new XSSFWorkbook(in));
            } catch (IOException e) {
                // A file that cannot be read as a workbook stops the whole call, and the message
                // names that file.
                throw new KDBizException(ResManager.loadResFormat("文件%1不是可读的Excel文件。", "BaseImportPlugin_1", "epm-eb-formplugin",
                        content.getFileName()));
            }
        }
        return books;
    }

    private static String queryParam(String url, String name) {
        try {
            Map<String, String> params = new HashMap<>(4);
            // For a query "configKey=a&id=b" the map is {configKey=a, id=b}; splitting with limit
            // 2 keeps any further '=' inside the value, and a name with no '=' maps to "". An
            // absent name gives null, and a malformed URL, being an IOException, becomes a
            // KDBizException.
            for (String param : new URL(url).getQuery().split("&")) {
                String[] pair = param.split("=", 2);
                params.put(pair[0], pair.length > 1 ? pair[1] : "");
            }
            return params.get(name);
        } catch (IOException e) {
            throw new KDBizException(e.getMessage());
        }
    }
}
