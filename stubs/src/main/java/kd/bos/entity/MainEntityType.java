// Stand-in for the host platform's API: the type of a main entity (bill or base data).
package kd.bos.entity;

public class MainEntityType extends EntityType {
    private static final long serialVersionUID = 1L;

    public MainEntityType() {
    }

    public MainEntityType(String name) {
        super(name);
    }
}
