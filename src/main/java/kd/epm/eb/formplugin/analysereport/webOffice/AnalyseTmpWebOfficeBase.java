package kd.epm.eb.formplugin.analysereport.webOffice;

import java.util.Collection;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.WebOffice;
import kd.bos.form.control.events.webOffice.event.WebOfficeBookmarkEvent;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.formplugin.AbstractFormPlugin;

/**
 * Base of the pages that edit an analysis report's Word document in the "webofficeap" control:
 * opens the document, and saves it with the records the subclass builds from the document's
 * bookmarks (the control answers getAllBookmarks through onGetAllBookmarks).
 */
public abstract class AnalyseTmpWebOfficeBase extends AbstractFormPlugin {

    protected static final String WEB_OFFICE_KEY = "webofficeap";

    /** The id of the document to open: null opens none. */
    protected abstract Long getOpenFileId();

    /** The title shown over the document. */
    protected abstract String getCaption();

    /** The file name the document is saved under. */
    protected abstract String getFileName(AnalyseRptEntity rptTemp);

    /** The records to save for the bookmarks answered; null saves nothing. */
    protected abstract List<Collection<DynamicObject>> getSaveData(WebOfficeBookmarkEvent webOfficeEvent, AnalyseRptEntity rptTemp);

    /** Stores the report's attachments once the report is saved. */
    protected abstract void SaveRptAttachFile(Long reportId);

    /** Asks the control for the document's bookmarks; the answer comes to onGetAllBookmarks. */
    public abstract void getBookMark();

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("toolbarap");
    }

    protected void openWebOfficeFile() {
        Long fileId = getOpenFileId();
        if (fileId == null) {
            return;
        }
        WebOffice webOffice = this.getControl(WEB_OFFICE_KEY);
        webOffice.openFile(fileId, getCaption());
    }

    /** Starts saving: the bookmarks are asked for first, and onGetAllBookmarks stores the report. */
    protected void save(AnalyseRptEntity rptTemp) {
        if (rptTemp == null) {
            return;
        }
        getBookMark();
    }

    /**
     * The control's answer to getAllBookmarks: the subclass's records are saved in one transaction
     * with the document (under the report's file id) and the attachments.
     */
    public void onGetAllBookmarks(WebOfficeBookmarkEvent e) {
        String cache = this.getPageCache().get("rptWebOfficeCache");
        if (cache == null) {
            return;
        }
        AnalyseRptEntity rptTemp = (AnalyseRptEntity) kd.bos.login.actions.SerializationUtils.deSerializeFromBase64(cache);
        List<Collection<DynamicObject>> saveData = getSaveData(e, rptTemp);
        if (saveData == null) {
            return;
        }
        try (TXHandle tx = TX.required()) {
            try {
                for (Collection<DynamicObject> objs : saveData) {
                    SaveServiceHelper.save(objs.toArray(new DynamicObject[0]));
                }
                WebOffice webOffice = this.getControl(WEB_OFFICE_KEY);
                webOffice.saveFile(rptTemp.getFileId(), getFileName(rptTemp));
                SaveRptAttachFile(rptTemp.getFileId());
            } catch (Exception ex) {
                tx.markRollback();
                throw new KDBizException(ex.getMessage());
            }
        }
        this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "AnalyseTmpWebOfficeBase_0",
                "epm-eb-formplugin", new Object[0]));
    }
}
