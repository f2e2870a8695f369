package kd.epm.eb.business.userremember.entity;

import java.io.Serializable;

/**
 * A setting a user made on a form and that the form offers again next time (eb_userremember:
 * user, form, key, value).
 */
public class UserRememberEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Long userId;
    private final String formId;
    private final String key;
    private final String value;

    public UserRememberEntity(Long userId, String formId, String key, String value) {
        this.userId = userId;
        this.formId = formId;
        this.key = key;
        this.value = value;
    }

    public Long getUserId() {
        return userId;
    }

    public String getFormId() {
        return formId;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
