// Stand-in for the host platform's API (kd.bos): plain in-memory version of the members the project calls.
package kd.bos.form.control.events.webOffice.event;

import java.util.EventObject;
import java.util.List;

public class WebOfficeBookmarkEvent extends EventObject {
    private final String id;
    private final List<String> bookmarks;

    public WebOfficeBookmarkEvent(Object source, String id, List<String> bookmarks) {
        super(source);
        this.id = id;
        this.bookmarks = bookmarks;
    }

    public String getId() {
        return id;
    }

    public List<String> getBookmarks() {
        return bookmarks;
    }
}
