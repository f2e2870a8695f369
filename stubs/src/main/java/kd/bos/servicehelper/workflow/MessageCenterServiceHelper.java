// Stand-in for the host platform's API (kd.bos): plain in-memory version of the members the project calls.
package kd.bos.servicehelper.workflow;

import kd.bos.data.HostData;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.mvc.form.FormView;
import kd.bos.workflow.engine.msg.info.MessageInfo;

/** The message centre: a sent message is kept as a row of the store's entity wf_msg_message, and recorded for the runner. */
public class MessageCenterServiceHelper {
    private static final String ENTITY = "wf_msg_message";

    private MessageCenterServiceHelper() {
    }

    public static Long sendMessage(MessageInfo message) {
        DynamicObject row = new DynamicObject(new DynamicObjectType(ENTITY));
        long id = HostData.nextId();
        row.set("id", id);
        row.set("type", message.getType());
        row.set("title", message.getTitle());
        row.set("content", message.getContent());
        row.set("userids", message.getUserIds() == null ? null : message.getUserIds().toString());
        row.set("senderid", message.getSenderId());
        row.set("entitynumber", message.getEntityNumber());
        row.set("bizdataid", message.getBizDataId());
        row.set("tag", message.getTag());
        HostData.put(ENTITY, row);
        FormView.record(null, "message to " + message.getUserIds() + ": " + message.getTitle());
        return id;
    }
}
