package kd.epm.eb.spread.template;

import java.io.Serializable;

/**
 * The id, number and name that every template entry (dimension, member) carries.
 */
public interface IBaseEntry extends Serializable {
    Long getId();
    void setId(Long id);
    String getNumber();
    void setNumber(String number);
    String getName();
    void setName(String name);
}
