// Stand-in for the host platform's API (kd.bos): plain in-memory version of the members the project calls.
package kd.bos.form.control;

import java.util.List;

import kd.bos.form.control.model.WebOfficeMark;

/** A web-office document control; the commands sent to the document are recorded. */
public class WebOffice extends Control {
    public void addMarks(WebOfficeMark mark) {
        record("add mark " + mark);
    }

    public void modifyMarks(List<WebOfficeMark> marks) {
        record("modify marks " + marks);
    }

    public void deleteMarks(List<String> names) {
        record("delete marks " + names);
    }

    public void locateMark(String name) {
        record("locate mark " + name);
    }

    public void getAllBookmarks(String callbackId) {
        record("get all bookmarks " + callbackId);
    }

    public void openFile(Long fileId, String caption) {
        record("open file " + fileId + " " + caption);
    }

    public void saveFile(Long fileId, String fileName) {
        record("save file " + fileId + " as " + fileName);
    }
}
