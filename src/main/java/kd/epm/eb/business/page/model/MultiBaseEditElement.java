/*
 * Stores several entity rows in one field. It reuses the parent's control setup with a multi-row
 * control, and registers a collection property whose items each hold one base-data reference. It
 * also adds a fuzzy-query flag to the layout that Page sends to the client.
 */
package kd.epm.eb.business.page.model;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;

/**
 * A base-data field that holds several rows of an entity.
 */
public class MultiBaseEditElement extends BaseEditElement {

    private static final long serialVersionUID = 1L;

    /**
     * Defaults to true and is sent to the client in toMetadata.
     */
    private boolean openFuzzyQuery = true;

    public MultiBaseEditElement(String name, String sign, String entity) {
        super(name, sign, entity);
    }

    public void setOpenFuzzyQueryBoolean(boolean openFuzzyQuery) {
        this.openFuzzyQuery = openFuzzyQuery;
    }

    @Override
    protected BasedataEdit newEdit() {
        return new MulBasedataEdit();
    }

    @Override
    protected void registerProperty(DynamicObjectType type) {
        // Each item of the collection gets its own type, named by the sign, with one base-data
        // property "fbasedataid" that points at the entity. The entity is also set as the base
        // entity on the outer property.
        DynamicObjectType itemType = new DynamicObjectType(getSign());
        itemType.addProperty(new BasedataProp("fbasedataid", getEntity()));
        MulBasedataProp property = new MulBasedataProp(getSign(), itemType);
        property.setBaseEntityId(getEntity());
        type.addProperty(property);
    }

    @Override
    protected java.util.Map<String, Object> toMetadata() {
        // The parent's map already holds the key, caption and layout settings; this adds only the
        // fuzzy-query flag.
        java.util.Map<String, Object> metadata = super.toMetadata();
        metadata.put("openFuzzyQuery", openFuzzyQuery);
        return metadata;
    }
}
