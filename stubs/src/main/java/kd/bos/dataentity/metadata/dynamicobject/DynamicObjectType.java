// Stand-in for the host platform's API: the type of a DynamicObject, with its properties.
package kd.bos.dataentity.metadata.dynamicobject;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType implements IDataEntityType, Serializable, Cloneable {
    private static final long serialVersionUID = 1L;
    private String name;
    private String alias;
    private String dbRouteKey;
    private String extendName;
    private boolean dbIgnore;
    private DynamicObjectType parent;
    private DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

    public DynamicObjectType() {
    }

    public DynamicObjectType(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    @Override
    public String getDBRouteKey() {
        return dbRouteKey;
    }

    public void setDBRouteKey(String dbRouteKey) {
        this.dbRouteKey = dbRouteKey;
    }

    public String getExtendName() {
        return extendName;
    }

    public void setExtendName(String extendName) {
        this.extendName = extendName;
    }

    public boolean isDbIgnore() {
        return dbIgnore;
    }

    public void setDbIgnore(boolean dbIgnore) {
        this.dbIgnore = dbIgnore;
    }

    /** The type whose entry this is, or null for a main type. */
    public DynamicObjectType getParent() {
        return parent;
    }

    public void setParent(DynamicObjectType parent) {
        this.parent = parent;
    }

    /** Properties are looked up by name each time: no index to build. */
    public void createPropIndexs() {
    }

    @Override
    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public DynamicProperty getProperty(String name) {
        IDataEntityProperty p = properties.get(name);
        return p instanceof DynamicProperty ? (DynamicProperty) p : null;
    }

    public IDataEntityProperty getPrimaryKey() {
        return getProperty("id");
    }

    public void addProperty(IDataEntityProperty property) {
        IDataEntityProperty old = properties.get(property.getName());
        if (old != null) {
            properties.remove(old);
        }
        properties.add(property);
        if (property instanceof DynamicProperty) {
            ((DynamicProperty) property).setParent(this);
        }
        if (property instanceof DynamicCollectionProperty && ((DynamicCollectionProperty) property).getItemType() != null) {
            ((DynamicCollectionProperty) property).getItemType().setParent(this);
        }
    }

    public DynamicSimpleProperty registerSimpleProperty(DynamicSimpleProperty property) {
        addProperty(property);
        return property;
    }

    public DynamicComplexProperty registerComplexProperty(DynamicComplexProperty property) {
        addProperty(property);
        return property;
    }

    public void registerProperty(IDataEntityProperty property) {
        addProperty(property);
    }

    /** The entity a reference property points at, or null. */
    public String getReference(String propertyName) {
        IDataEntityProperty p = properties.get(propertyName);
        return p instanceof DynamicComplexProperty ? ((DynamicComplexProperty) p).getBaseEntityId() : null;
    }

    /** The row type of an entry (collection) property, or null. */
    public DynamicObjectType getEntryType(String propertyName) {
        IDataEntityProperty p = properties.get(propertyName);
        return p instanceof DynamicCollectionProperty ? ((DynamicCollectionProperty) p).getItemType() : null;
    }

    /** A copy with its own property list; entries get copies of their row types too. */
    @Override
    public Object clone() throws CloneNotSupportedException {
        DynamicObjectType copy = (DynamicObjectType) super.clone();
        copy.properties = new DataEntityPropertyCollection();
        for (IDataEntityProperty p : properties) {
            if (p instanceof DynamicCollectionProperty && ((DynamicCollectionProperty) p).getItemType() != null) {
                DynamicCollectionProperty entry = (DynamicCollectionProperty) ((DynamicProperty) p).clone();
                entry.setItemType((DynamicObjectType) entry.getItemType().clone());
                copy.addProperty(entry);
            } else {
                copy.properties.add(p);
            }
        }
        return copy;
    }

    @Override
    public DynamicObject createInstance() {
        return new DynamicObject(this);
    }

    @Override
    public String toString() {
        return name;
    }
}
