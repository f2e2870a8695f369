// Stand-in for the host platform's API (kd.bos): plain in-memory version of the members the project calls.
package kd.bos.workflow.engine.msg.info;

import java.util.ArrayList;
import java.util.List;

/** A message for the message centre: its type, title, content, receivers and the data it is about. */
public class MessageInfo {
    public static final String TYPE_MESSAGE = "message";

    private String type;
    private String title;
    private String content;
    private List<Long> userIds = new ArrayList<>();
    private Long senderId;
    private String entityNumber;
    private Long bizDataId;
    private String tag;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public List<Long> getUserIds() {
        return userIds;
    }

    public void setUserIds(List<Long> userIds) {
        this.userIds = userIds;
    }

    public Long getSenderId() {
        return senderId;
    }

    public void setSenderId(Long senderId) {
        this.senderId = senderId;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public Long getBizDataId() {
        return bizDataId;
    }

    public void setBizDataId(Long bizDataId) {
        this.bizDataId = bizDataId;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }
}
