/*
 * Keeps a dimension's identity and settings plus a mutable member list. loadFormCache copies the
 * cache's settings but leaves the members empty and viewId unset, and add links each member back
 * to this dimension. Lookups by number scan the list in order.
 */
package kd.epm.eb.common.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A dimension as the callers pass it around, with the members chosen for it.
 */
public class Dimension implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String name;
    private String number;
    private String shortNumber;
    private String memberModel;
    private String fieldMapped;
    private boolean preset;
    private Long viewId;
    private int seq;
    /**
     * Starts empty so add works without setMembers; setMembers stores the caller's list itself,
     * without a copy.
     */
    private List<Member> members = new ArrayList<>();

    public Dimension(Long id, String name, String number) {
        this.id = id;
        this.name = name;
        this.number = number;
    }

    /** A copy of a dimension of the model cache, without members; null for none. */
    public static Dimension loadFormCache(kd.epm.eb.common.cache.impl.Dimension cacheDimension) {
        if (cacheDimension == null) {
            return null;
        }
        // viewId is not copied and stays null until setViewId.
        Dimension dimension = new Dimension(cacheDimension.getId(), cacheDimension.getName(), cacheDimension.getNumber());
        dimension.shortNumber = cacheDimension.getShortNumber();
        dimension.memberModel = cacheDimension.getMemberModel();
        dimension.fieldMapped = cacheDimension.getFieldMapped();
        dimension.preset = cacheDimension.isPreset();
        dimension.seq = cacheDimension.getSeq();
        return dimension;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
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

    public String getFieldMapped() {
        return fieldMapped;
    }

    public void setFieldMapped(String fieldMapped) {
        this.fieldMapped = fieldMapped;
    }

    public boolean isPreset() {
        return preset;
    }

    public int getSeq() {
        return seq;
    }

    public Long getViewId() {
        return viewId;
    }

    public void setViewId(Long viewId) {
        this.viewId = viewId;
    }

    public List<Member> getMembers() {
        return members;
    }

    public void setMembers(List<Member> members) {
        this.members = members;
    }

    /** Adds a member and makes this its dimension. */
    public void add(Member member) {
        // The back-reference is set before the member enters the list. Duplicates are not checked,
        // so adding the same member twice lists it twice.
        member.setDimension(this);
        members.add(member);
    }

    public void clearMember() {
        members.clear();
    }

    public Member getMember(String number) {
        for (Member member : members) {
            // Returns the first match. Members with a null number are skipped, and a null argument
            // finds nothing.
            if (member.getNumber() != null && member.getNumber().equals(number)) {
                return member;
            }
        }
        return null;
    }
}
