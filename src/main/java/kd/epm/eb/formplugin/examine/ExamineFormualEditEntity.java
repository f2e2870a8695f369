/*
 * Holds one check-formula factor as a serializable bean. It carries the ids of its model, business
 * model, data set, account and metric, their display names and numbers, and a list of nested
 * Dimension objects, each pointing at a chosen Member. Every member is a plain getter or setter,
 * and no method derives one field from another. The outer class and both nested classes are
 * Serializable, so a whole factor with its dimensions and members can be serialized as one object
 * graph.
 */
package kd.epm.eb.formplugin.examine;

import java.io.Serializable;
import java.util.List;

/**
 * One factor of a check formula as the formula editor shows it: its account and metric, and the
 * dimensions still to fill, each with its chosen member. factorStatus is false while a dimension has
 * no member.
 */
public class ExamineFormualEditEntity implements Serializable {

    /**
     * The fixed serialVersionUID keeps earlier serialized copies readable as long as the fields
     * stay compatible.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The factor's key is held as a String, unlike the other ids, which are longs.
     */
    private String pkId;
    private long accountId;
    private String accountName;
    private String accountNumber;
    private long modelId;
    private long businessModelId;
    private long datasetId;
    private long metricId;
    private String metricName;
    private String metricNumber;
    /**
     * The list is stored as given, with no copy, so later changes the caller makes to it show up
     * here as well.
     */
    private List<Dimension> dimensions;
    /**
     * Stored as given; neither the constructor nor setDimensions recomputes it from the
     * dimensions, so callers must keep it in step.
     */
    private boolean factorStatus;

    /**
     * The no-argument constructor leaves every id at 0 and every reference null until the setters
     * run.
     */
    public ExamineFormualEditEntity() {
    }

    /**
     * This constructor sets only the ids, dimensions and status; metricId stays 0, and the account
     * and metric names and numbers stay null until they are set.
     */
    public ExamineFormualEditEntity(String pkId, long accountId, long modelId, long businessModelId, long datasetId,
            List<Dimension> dimensions, boolean factorStatus) {
        this.pkId = pkId;
        this.accountId = accountId;
        this.modelId = modelId;
        this.businessModelId = businessModelId;
        this.datasetId = datasetId;
        this.dimensions = dimensions;
        this.factorStatus = factorStatus;
    }

    public String getPkId() {
        return pkId;
    }

    public void setPkId(String pkId) {
        this.pkId = pkId;
    }

    public long getAccountId() {
        return accountId;
    }

    public void setAccountId(long accountId) {
        this.accountId = accountId;
    }

    public String getAccountName() {
        return accountName;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public String getAccountNumber() {
        return accountNumber;
    }

    public void setAccountNumber(String accountNumber) {
        this.accountNumber = accountNumber;
    }

    public long getModelId() {
        return modelId;
    }

    public void setModelId(long modelId) {
        this.modelId = modelId;
    }

    public long getBusinessModelId() {
        return businessModelId;
    }

    public void setBusinessModelId(long businessModelId) {
        this.businessModelId = businessModelId;
    }

    public long getDatasetId() {
        return datasetId;
    }

    public void setDatasetId(long datasetId) {
        this.datasetId = datasetId;
    }

    public long getMetricId() {
        return metricId;
    }

    public void setMetricId(long metricId) {
        this.metricId = metricId;
    }

    public String getMetricName() {
        return metricName;
    }

    public void setMetricName(String metricName) {
        this.metricName = metricName;
    }

    public String getMetricNumber() {
        return metricNumber;
    }

    public void setMetricNumber(String metricNumber) {
        this.metricNumber = metricNumber;
    }

    public List<Dimension> getDimensions() {
        return dimensions;
    }

    public void setDimensions(List<Dimension> dimensions) {
        this.dimensions = dimensions;
    }

    public boolean isFactorStatus() {
        return factorStatus;
    }

    public void setFactorStatus(boolean factorStatus) {
        this.factorStatus = factorStatus;
    }

    /** A dimension of the factor, with the member chosen for it. */
    public static class Dimension implements Serializable {

        /**
         * Serialized together with the outer factor, so it needs its own fixed version id.
         */
        private static final long serialVersionUID = 1L;

        private long id;
        private String name;
        private String number;
        /**
         * Null until a member is chosen for this dimension.
         */
        private Member member;

        public Dimension() {
        }

        public long getId() {
            return id;
        }

        public void setId(long id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getNumber() {
            return number;
        }

        public void setNumber(String number) {
            this.number = number;
        }

        public Member getMember() {
            return member;
        }

        public void setMember(Member member) {
            this.member = member;
        }
    }

    /** A member chosen for a dimension. */
    public static class Member implements Serializable {

        /**
         * Serialized together with its dimension, so it has its own fixed version id.
         */
        private static final long serialVersionUID = 1L;

        private long id;
        private String name;
        private String number;

        public Member() {
        }

        /**
         * Sets all three fields at once, for a member already known by id, name and number.
         */
        public Member(long id, String name, String number) {
            this.id = id;
            this.name = name;
            this.number = number;
        }

        public long getId() {
            return id;
        }

        public void setId(long id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getNumber() {
            return number;
        }

        public void setNumber(String number) {
            this.number = number;
        }
    }
}
