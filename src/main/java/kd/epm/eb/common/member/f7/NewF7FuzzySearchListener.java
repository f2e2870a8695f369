/*
 * Replaces the rows of a base-data fuzzy search with members of the picker's dimension and view,
 * read from the model cache and matched case-insensitively on number or name. The parameter given
 * to getInstance supplies the model, dimension, view and leaf-only rule for every search.
 */
package kd.epm.eb.common.member.f7;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.field.events.BasedataFuzzySearchEvent;
import kd.bos.form.field.events.BasedataFuzzySearchListener;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;

/**
 * Offers, for the text typed in a member F7 field that reads through a view, the members of the
 * view whose number or name holds the text (the list lookup itself is pinned to no row).
 */
public class NewF7FuzzySearchListener implements BasedataFuzzySearchListener {

    /**
     * The cap is checked before each member is tested, so a search never returns more than 50
     * rows.
     */
    private static final int MAX_ROWS = 50;

    private final MemberF7Parameter f7Param;

    private NewF7FuzzySearchListener(MemberF7Parameter f7Param) {
        this.f7Param = f7Param;
    }

    public static NewF7FuzzySearchListener getInstance(MemberF7Parameter f7Param) {
        return new NewF7FuzzySearchListener(f7Param);
    }

    @Override
    public void handleData(BasedataFuzzySearchEvent evt) {
        List<Map<String, Object>> rows = evt.getQueryData();
        // The event's own list is emptied and refilled, so the rows the platform queried are
        // discarded and only these reach the dropdown.
        rows.clear();
        // A null text becomes "", and every string contains "", so an empty search returns the
        // first 50 members; typing " AB " searches for "ab".
        String text = evt.getSearchText() == null ? "" : evt.getSearchText().trim().toLowerCase();
        Dimension dimension = ModelCacheContext.getOrCreate(f7Param.getModelId()).getDimension(f7Param.getDimensionId());
        // A dimension missing from the cache gives an empty result instead of an error.
        if (dimension == null) {
            return;
        }
        for (Member member : dimension.getView(f7Param.getViewId()).getAllMembers()) {
            if (rows.size() >= MAX_ROWS) {
                break;
            }
            boolean match = member.getNumber().toLowerCase().contains(text)
                    || (member.getName() != null && member.getName().toLowerCase().contains(text));
            // With onlySelLeaf, a matching parent is skipped and does not count toward the cap.
            if (match && (!f7Param.isOnlySelLeaf() || member.isLeaf())) {
                Map<String, Object> row = new HashMap<>();
                row.put("id", member.getId());
                row.put("number", member.getNumber());
                row.put("name", member.getName());
                rows.add(row);
            }
        }
    }
}
