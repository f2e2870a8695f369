/*
 * Looks up cached data for a page id and shows it in an entry grid, one row per cache key. The
 * "search" toolbar item reads every key/value pair of the distributed "form-pagecache" region for
 * that id. The "searchebcache" item reads one value through CacheServiceHelper. Each row shows at
 * most 100 characters in "cachevalue" and keeps longer text in full in "cachevalue_tag". A custom
 * large-text control blocks the detail popup for text over 10000 characters, and double-clicking a
 * value cell downloads the full text as a .txt file.
 */
package kd.epm.eb.formplugin;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.EventObject;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.LargeTextEdit;
import kd.epm.eb.common.utils.CacheServiceHelper;
import kd.epm.eb.common.utils.JSONUtils;

import org.apache.commons.lang3.StringUtils;

public class PageCacheSearchPlugin extends kd.bos.form.plugin.AbstractFormPlugin implements CellClickListener {

    @Override
    public void initialize() {
        super.initialize();
        // Registering "cachevalue" as a custom control makes the framework ask onGetControl to
        // build it, which is how the overridden detail popup gets used.
        this.getView().addCustomControls("cachevalue");
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        String key = e.getKey();
        if("cachevalue".equals(key)) {
            // The full text comes from the focused row's "cachevalue_tag". That tag is only filled
            // when the value exceeded 100 characters, so short values get null here and always
            // open the normal popup.
            LargeTextEdit control = new LargeTextEdit() {
                @Override
                public void detailClick(Map<String, Object> args) {
                    String text = PageCacheSearchPlugin.this.getValText();
                    // For example, a 12000-character value gets only the tip pointing to the
                    // double-click download, while a 9000-character one opens normally.
                    if(text!=null && text.length()>10000) {
                        this.getView().showTipNotification(ResManager.loadKDString("该文本内容大于10000字符，请双击该单元格转为文档下载","",""));
                    }else {
                        super.detailClick(args);
                    }
                }
            };
            control.setKey("cachevalue");
            // The control must be bound to the entry, model and view before it is handed back, or
            // it cannot read or render the row data.
            control.setEntryKey("entryentity");
            control.setModel(this.getModel());
            control.setView(this.getView());
            e.setControl(control);
        }
    }

    private void downTextFile(int index) {
        // Prefer the untruncated tag. Rows whose value was 100 characters or fewer have no tag, so
        // the code falls back to the shown value, or to an empty string if both are null.
        String text = (String)this.getModel().getValue("cachevalue_tag",index);
        String name = (String)this.getModel().getValue("cachekey",index);
        if(name == null) {
            name = "XXX";
        }
        if(text == null) {
            text = StringUtils.defaultString((String)this.getModel().getValue("cachevalue",index));
        }
        String fileName = name+".txt";
        InputStream inputStream = null;
        // String.getBytes() uses the platform default charset, so the downloaded file's encoding
        // follows the server.
        inputStream = new ByteArrayInputStream(text.getBytes());

        // 调用cache的saveAsUrl方法生成下载链接
        String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName, inputStream,
                10000);
        // The download action is sent to the client only when the temp file cache returned a URL;
        // otherwise nothing happens on screen.
        if (StringUtils.isNotEmpty(url)) {
            // 露出动作download，调用前端的文件下载方法
            IClientViewProxy iClientViewProxy = this.getView().getService(IClientViewProxy.class);
            iClientViewProxy.addAction("download", url);
        }
        // The stream is closed after saveAsUrl has consumed it, and a close failure is rethrown as
        // a KDException.
        if(inputStream != null) {
            try {
                inputStream.close();
            }catch (IOException e) {
                throw new KDException(e, BosErrorCode.systemError, new Object[0]);
            }
        }
    }

    private String getValText() {
        String text = null;
        EntryGrid entryentity = this.getControl("entryentity");
        if(entryentity != null) {
            // The row comes from the grid's focus row, not from the detail-click arguments.
            int index = entryentity.getEntryState().getFocusRow();
            text = (String)this.getModel().getValue("cachevalue_tag",index);
        }
        return text;
    }

    @Override
    public void registerListener(EventObject e) {
        // Without the cell click listener, cellDoubleClick would never fire and the download path
        // would be unreachable.
        this.addItemClickListeners("toolbarap");
        EntryGrid entryGrid = this.getControl("entryentity");
        if(entryGrid != null) {
            entryGrid.addCellClickListener(this);
        }
    }


    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        if("search".equals(itemKey)) {
            this.searchPageCache();
        }else if("searchebcache".equals(itemKey)) {
            this.searchEbCache();
        }
    }

    private void searchEbCache() {
        String pageId = (String)this.getModel().getValue("pageid");
        if(kd.epm.eb.common.utils.StringUtils.isNotEmpty(pageId)) {
            // Old rows are cleared before the lookup, so a missing cache value leaves the grid
            // empty rather than showing stale rows.
            this.getModel().deleteEntryData("entryentity");
            Object cacheValue = CacheServiceHelper.get(pageId,Object.class);
            if(cacheValue != null) {
                String cacheString = null;
                if(cacheValue instanceof String) {
                    cacheString = (String)cacheValue;
                }else {
                    // Values that are not strings are serialized to JSON so they can be shown and
                    // truncated like text.
                    cacheString = JSONUtils.toString(cacheValue);
                }
                DynamicObjectCollection entryRows = this.getModel().getEntryEntity("entryentity");
                DynamicObject dynamicObject = entryRows.addNew();
                dynamicObject.set("cachekey",pageId);
                // A 250-character value shows its first 100 characters, and all 250 go to the tag
                // for detail view and download.
                if(cacheString.length()>100) {
                    dynamicObject.set("cachevalue",cacheString.substring(0,100));
                    dynamicObject.set("cachevalue_tag",cacheString);
                }else {
                    dynamicObject.set("cachevalue",cacheString);
                }
                // The entry cache is updated before the view refresh, so the client grid renders
                // the new rows.
                this.getModel().updateEntryCache(entryRows);
                this.getView().updateView("entryentity");
            }
        }

    }

    private void searchPageCache() {
        String pageId = (String) this.getModel().getValue("pageid");
        if (kd.epm.eb.common.utils.StringUtils.isNotEmpty(pageId)) {
            // Only this search trims the id; searchEbCache uses it as entered.
            pageId = pageId.trim();
            DistributeSessionlessCache sessionlessCache = CacheFactory.getCommonCacheFactory()
                    .getDistributeSessionlessCache("form-pagecache");
            // For an id of "abc", the region key is the account id followed by ".pagecache.abc".
            String regionKey = CacheKeyUtil.getAcctId() + ".pagecache." + pageId;
            Map<String, String> cacheAll = sessionlessCache.getAll(regionKey);
            // The grid is cleared even when the region returns null, so an unknown id ends with an
            // empty grid.
            this.getModel().deleteEntryData("entryentity");
            if (cacheAll != null) {
                DynamicObjectCollection entryRows = this.getModel().getEntryEntity("entryentity");
                cacheAll.forEach((cacheKey, cacheVal) -> {
                    DynamicObject dynamicObject = entryRows.addNew();
                    dynamicObject.set("cachekey", cacheKey);
                    if (cacheVal.length() > 100) {
                        dynamicObject.set("cachevalue", cacheVal.substring(0, 100));
                        dynamicObject.set("cachevalue_tag", cacheVal);
                    } else {
                        dynamicObject.set("cachevalue", cacheVal);
                    }
                });
                this.getModel().updateEntryCache(entryRows);
                this.getView().updateView("entryentity");
            }
        }
    }

    @Override
    public void cellClick(CellClickEvent cellClickEvent) {
    }

    @Override
    public void cellDoubleClick(CellClickEvent cellClickEvent) {
        String fieldKey = cellClickEvent.getFieldKey();
        // Only double-clicks on the value column start a download, using the clicked row index.
        if("cachevalue".equals(fieldKey)) {
            int row = cellClickEvent.getRow();
            this.downTextFile(row);
        }
    }

}
