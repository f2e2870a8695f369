// Stand-in for the host platform's API (kd.bos): plain in-memory version of the members the project calls.
package kd.bos.entity.qing;

import java.util.ArrayList;
import java.util.List;

/** The metadata of an analysis data set: its row entity, columns and dimensions. */
public class QingMeta {
    private final List<EntryEntity> entryEntities = new ArrayList<>();
    private final List<Field> columns = new ArrayList<>();
    private final List<ParentChildDimension> parentChildDimensions = new ArrayList<>();

    public void addEntryEntity(EntryEntity entity) {
        entryEntities.add(entity);
    }

    public void addColumn(Field field) {
        columns.add(field);
    }

    public void addParentChildDimension(ParentChildDimension dimension) {
        parentChildDimensions.add(dimension);
    }

    public List<EntryEntity> getEntryEntities() {
        return entryEntities;
    }

    public List<Field> getColumns() {
        return columns;
    }

    public List<ParentChildDimension> getParentChildDimensions() {
        return parentChildDimensions;
    }
}
