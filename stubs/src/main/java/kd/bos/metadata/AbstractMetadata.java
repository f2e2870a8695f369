// Stand-in for the host platform's API (kd.bos): plain in-memory version of the members the project calls.
package kd.bos.metadata;

/** Metadata read by id: a form's or an entity's. */
public abstract class AbstractMetadata {
    private final String key;

    protected AbstractMetadata(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
