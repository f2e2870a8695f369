package kd.epm.eb.common.cache.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A dimension of a model in the model cache: its members (the dimension's own tree) and its views.
 */
public class Dimension extends BaseCache {

    private static final long serialVersionUID = 1L;

    private String shortNumber;
    private String memberModel;
    private boolean preset;
    private String fieldMapped;
    private final View tree = new View();
    private final Map<Long, View> views = new LinkedHashMap<>();

    public Dimension() {
        tree.setDimension(this);
        tree.setId(0L);
    }

    public String getShortNumber() {
        return shortNumber;
    }

    public void setShortNumber(String shortNumber) {
        this.shortNumber = shortNumber;
    }

    public String getMemberModel() {
        return memberModel;
    }

    public void setMemberModel(String memberModel) {
        this.memberModel = memberModel;
    }

    public boolean isPreset() {
        return preset;
    }

    public void setPreset(boolean preset) {
        this.preset = preset;
    }

    public String getFieldMapped() {
        return fieldMapped;
    }

    public void setFieldMapped(String fieldMapped) {
        this.fieldMapped = fieldMapped;
    }

    /** The number of the dimension's "none" member: its short number followed by "None". */
    public String getNoneNumber() {
        return shortNumber + "None";
    }

    /** The dimension's own member tree. */
    public View getTree() {
        return tree;
    }

    public void addView(View view) {
        view.setDimension(this);
        views.put(view.getId(), view);
    }

    /** The view of the id; a missing or zero id, or an unknown one, gives the dimension's own tree. */
    public View getView(Long viewId) {
        if (viewId == null || viewId == 0L) {
            return tree;
        }
        View view = views.get(viewId);
        return view == null ? tree : view;
    }

    public Member getMember(String number) {
        return tree.getMember(number);
    }

    public Member getMember(Long id) {
        return tree.getMember(id);
    }

    public Member getMember(Long viewId, String number) {
        return getView(viewId).getMember(number);
    }

    public Member getMember(Long viewId, Long id) {
        return getView(viewId).getMember(id);
    }

    public List<Member> getAllMembers() {
        return tree.getAllMembers();
    }

    /** The members of a view (the dimension's own tree for none), in tree order. */
    public List<Member> getAllMembers(Long viewId) {
        return getView(viewId).getAllMembers();
    }

    /** The members of the ids that exist, in the given order. */
    public List<Member> getMemberByIds(Collection<Long> ids) {
        List<Member> list = new ArrayList<>();
        if (ids != null) {
            for (Long id : ids) {
                Member m = getMember(id);
                if (m != null) {
                    list.add(m);
                }
            }
        }
        return list;
    }

    public List<Member> getLeafMembers() {
        return tree.getLeafMembers();
    }

    public List<Member> getLeafMembers(Collection<Long> memberIds) {
        return tree.getLeafMembers(memberIds);
    }

    /** The numbers of the leaves under the members of the given numbers in a view, without repeats. */
    public List<String> getLeaf(Long viewId, Collection<String> numbers) {
        View view = getView(viewId);
        List<Long> ids = new ArrayList<>();
        for (String number : numbers) {
            Member m = view.getMember(number);
            if (m != null) {
                ids.add(m.getId());
            }
        }
        List<String> leaves = new ArrayList<>();
        for (Member leaf : view.getLeafMembers(ids)) {
            leaves.add(leaf.getNumber());
        }
        return leaves;
    }

    /** The ids of the members of the given numbers that exist, in the given order. */
    public List<Long> getMemberId(Collection<String> numbers) {
        List<Long> ids = new ArrayList<>();
        for (String number : numbers) {
            Member m = getMember(number);
            if (m != null) {
                ids.add(m.getId());
            }
        }
        return ids;
    }
}
