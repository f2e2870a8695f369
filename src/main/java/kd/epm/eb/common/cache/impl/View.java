package kd.epm.eb.common.cache.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A member tree of a dimension: the dimension's own tree, or one of its views (eb_dimensionview,
 * with its members in eb_viewmember). Members are found by number or id; ranges (RangeEnum codes)
 * are resolved on the tree.
 */
public class View extends BaseCache {

    private static final long serialVersionUID = 1L;

    /** Dimensions that have no views: their members are always read from the dimension's tree. */
    public static final Set<String> NoViewDimNums = new HashSet<>(Arrays.asList("Account", "Metric", "Currency", "Year",
            "Period", "Version", "DataType", "ChangeType", "AuditTrail"));

    private transient Dimension dimension;
    private final Map<String, Member> byNumber = new LinkedHashMap<>();
    private final Map<Long, Member> byId = new LinkedHashMap<>();
    private final List<Member> roots = new ArrayList<>();

    public Dimension getDimension() {
        return dimension;
    }

    public void setDimension(Dimension dimension) {
        this.dimension = dimension;
    }

    /** Adds a member; a member whose parent is not (yet) known stays a root until {@link #link()}. */
    public void addMember(Member member) {
        byNumber.put(member.getNumber(), member);
        byId.put(member.getId(), member);
    }

    /** Hangs each member under its parent, in sequence order, and fills levels where missing. */
    public void link() {
        List<Member> all = new ArrayList<>(byId.values());
        all.sort((a, b) -> Integer.compare(a.getSeq(), b.getSeq()));
        roots.clear();
        for (Member m : all) {
            m.getChildren().clear();
            m.setLeaf(true);
        }
        for (Member m : all) {
            Member parent = m.getParentId() == null ? null : byId.get(m.getParentId());
            if (parent != null && parent != m) {
                parent.addChild(m);
            } else {
                roots.add(m);
            }
        }
        for (Member root : roots) {
            fillLevel(root, 1, root.getNumber());
        }
    }

    private static void fillLevel(Member member, int level, String longNumber) {
        member.setLevel(level);
        if (member.getLongNumber() == null) {
            member.setLongNumber(longNumber);
        }
        for (Member child : member.getChildren()) {
            fillLevel(child, level + 1, member.getLongNumber() + "!" + child.getNumber());
        }
    }

    public Member getMember(String number) {
        return number == null ? null : byNumber.get(number);
    }

    public Member getMember(Long id) {
        return id == null ? null : byId.get(id);
    }

    public List<Member> getRoots() {
        return roots;
    }

    /** All members, parents before children, siblings in sequence order. */
    public List<Member> getAllMembers() {
        List<Member> list = new ArrayList<>(byId.size());
        for (Member root : roots) {
            preorder(root, list);
        }
        return list;
    }

    private static void preorder(Member member, List<Member> list) {
        list.add(member);
        for (Member child : member.getChildren()) {
            preorder(child, list);
        }
    }

    /** The leaves of the tree. */
    public List<Member> getLeafMembers() {
        List<Member> list = new ArrayList<>();
        for (Member m : getAllMembers()) {
            if (m.isLeaf()) {
                list.add(m);
            }
        }
        return list;
    }

    /** The leaves under the given members (a leaf given stands for itself), without repeats. */
    public List<Member> getLeafMembers(Collection<Long> memberIds) {
        Map<Long, Member> leaves = new LinkedHashMap<>();
        if (memberIds != null) {
            for (Long id : memberIds) {
                Member m = getMember(id);
                if (m != null) {
                    for (Member leaf : m.getLeaf()) {
                        leaves.put(leaf.getId(), leaf);
                    }
                }
            }
        }
        return new ArrayList<>(leaves.values());
    }

    /**
     * The members of a range around a member (RangeEnum codes): 10 the member, 20 its children,
     * 30 it and its children, 40 its descendants, 50 it and its descendants, 60 its siblings,
     * 70 it and its siblings, 90 the leaves under it (itself when a leaf), 110 it and its
     * descendants that are no leaves. An unknown code gives the member alone.
     */
    public List<Member> getMember(String number, int range) {
        Member member = getMember(number);
        List<Member> list = new ArrayList<>();
        if (member == null) {
            return list;
        }
        switch (range) {
            case 20:
                list.addAll(member.getChildren());
                break;
            case 30:
                list.add(member);
                list.addAll(member.getChildren());
                break;
            case 40:
                preorder(member, list);
                list.remove(0);
                break;
            case 50:
                preorder(member, list);
                break;
            case 60:
            case 70:
                List<Member> siblings = member.getParent() == null ? roots : member.getParent().getChildren();
                for (Member sibling : siblings) {
                    if (range == 70 || sibling != member) {
                        list.add(sibling);
                    }
                }
                break;
            case 90:
                list.addAll(member.getLeaf());
                break;
            case 110:
                List<Member> all = new ArrayList<>();
                preorder(member, all);
                for (Member m : all) {
                    if (!m.isLeaf()) {
                        list.add(m);
                    }
                }
                break;
            default:
                list.add(member);
        }
        return list;
    }

    /** The ancestors of a member, nearest first; with the member itself first when asked for. */
    public List<Member> getParents(Member member, boolean includeSelf) {
        List<Member> list = new ArrayList<>();
        Member m = member == null ? null : getMember(member.getNumber());
        if (m == null) {
            return list;
        }
        if (includeSelf) {
            list.add(m);
        }
        for (Member p = m.getParent(); p != null; p = p.getParent()) {
            list.add(p);
        }
        return list;
    }

    public int size() {
        return byId.size();
    }
}
