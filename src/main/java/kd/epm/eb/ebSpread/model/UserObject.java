package kd.epm.eb.ebSpread.model;

import java.util.HashMap;

/**
 * The named values a spread cell carries beside its value (member number, dimension, flags...).
 */
public class UserObject extends HashMap<String, Object> {

    private static final long serialVersionUID = 1L;

    public UserObject() {
        super();
    }

    public UserObject(UserObject other) {
        super(other);
    }
}
