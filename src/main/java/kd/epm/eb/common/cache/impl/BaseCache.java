/*
 * A serializable base holding the four shared fields behind plain getters and setters; nothing is
 * checked, so id and number may stay null and seq stays zero until a loader sets them.
 */
package kd.epm.eb.common.cache.impl;

import java.io.Serializable;

/**
 * What every object of the model cache has: id, number, name and its sequence.
 */
public abstract class BaseCache implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String number;
    private String name;
    private int seq;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    /**
     * Printing a cached object shows its number, which keeps joined lists and log lines short; it
     * prints null before setNumber runs.
     */
    @Override
    public String toString() {
        return number;
    }
}
