// Stand-in for the host platform's API (kd.bos): plain in-memory version of the members the project calls.
package kd.bos.mvc.list;

/** The model of a list page: the entity whose rows it shows. */
public class ListModel {
    private final String entityId;

    public ListModel(String entityId) {
        this.entityId = entityId;
    }

    public String getEntityId() {
        return entityId;
    }
}
