/*
 * Puts two values into the page cache of page P77, then opens the page-cache search form with
 * PageCacheSearchPlugin and checks what it lists and downloads. Searching by page id fills one
 * entry row per cache key. A value longer than 100 characters is shown cut in the grid. A double
 * click on a value logs a download URL, and the temp-file cache returns the whole value at that
 * URL.
 */
package kd.epm.eb.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import kd.bos.cache.CacheFactory;
import kd.bos.form.FormConfig;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.mvc.cache.PageCache;
import kd.bos.mvc.form.FormView;

import org.junit.jupiter.api.Test;

/**
 * The page-cache viewer (PageCacheSearchPlugin): searching a page id lists that page's cache, long
 * values cut to 100 characters, and a double click on a value downloads it whole as a text file.
 */
public class PageCacheSearchTest {

    @Test
    public void listsAPagesCacheAndDownloadsALongValue() throws IOException {
        // Resetting the form views clears pages and log lines left by earlier tests.
        FormView.reset();
        // Thirty copies of the five-letter word give a 150-character value, which is over the
        // 100-character cut.
        String longValue = String.join("", java.util.Collections.nCopies(30, "value"));
        new PageCache("P77").put("model", "9");
        // Both puts use separate PageCache objects for P77, yet the search finds both keys, so the
        // stored entries are keyed by the page id.
        new PageCache("P77").put("long", longValue);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("eb_pagecachesearch");
        // The form config is built by hand, so the toolbar, the grid and its three entry fields
        // must be declared for the plugin's getControl and getValue calls to resolve.
        FormConfig config = new FormConfig();
        config.setEntityTypeId("eb_pagecachesearch");
        config.getControlTypes().put("toolbarap", "Control");
        config.getControlTypes().put("entryentity", "EntryGrid");
        config.getEntryFields().put("entryentity", Arrays.asList("cachekey", "cachevalue", "cachevalue_tag"));
        parameter.setFormConfig(config);
        parameter.addCustPlugin(PageCacheSearchPlugin.class.getName());
        FormView page = FormView.show(parameter, null);

        // The spaces around P77 mean the search must trim the id before it looks up the cache.
        page.getModel().setValue("pageid", " P77 ");
        page.getControl("toolbarap").itemClick("search", "search");
        assertEquals(2, page.getModel().getEntryRowCount("entryentity"));
        // The row order of the two keys is not fixed, so the test finds the long row by its key
        // and takes the other row as 1 - longRow.
        int longRow = "long".equals(page.getModel().getValue("cachekey", 0)) ? 0 : 1;
        assertEquals(longValue.substring(0, 100), page.getModel().getValue("cachevalue", longRow));
        // The short value's row keeps a null tag.
        assertNull(page.getModel().getValue("cachevalue_tag", 1 - longRow));

        // Draining the log here leaves only the click's lines for the URL regex below.
        FormView.takeLog();
        ((EntryGrid) page.getControl("entryentity")).cellClick("cachevalue", longRow, true);
        String log = String.join("\n", FormView.takeLog());
        // The regex keeps only the first non-space token after "download", which is the URL.
        String url = log.replaceAll("(?s).*download (\\S+).*", "$1");
        assertTrue(url.startsWith("http"), log);
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url)) {
            assertEquals(longValue, new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        // a short value downloads whole too
        ((EntryGrid) page.getControl("entryentity")).cellClick("cachevalue", 1 - longRow, true);
        // The short value "9" also downloads as its full text, so the download does not depend on
        // the value having been cut.
        url = String.join("\n", FormView.takeLog()).replaceAll("(?s).*download (\\S+).*", "$1");
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url)) {
            assertEquals("9", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}
