/*
 * Holds the control setup of one budget model: its id, number and EB flag, plus the control
 * business model, control version and start version that callers set. The dimensions in control
 * are loaded lazily on the first getDimensions call and filtered by controlDims. setControlDims
 * drops that cached list so the next call reloads it, while setDimension replaces it unfiltered.
 * The lookups by id and number and the number array all walk that same list.
 */
package kd.epm.eb.common.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.BgDimensionServiceHelper;

/**
 * 预算控制使用的预算体系（模型）：模型本身、控制版本（方案）、控制的业务模型及管控维度
 */
public class BizModel implements Serializable {

    private static final long serialVersionUID = -7191186384045779232L;

    private final Long id;
    private final String number;
    private final boolean ebByModel;
    /**
     * Defaults to 0, so before the setter runs a business-model record table name ends in 0.
     */
    private Long controlBusModelId = 0L;
    private Long controlManagerId = 0L;
    private DynamicObject startVersion;
    private Set<Long> controlDims;
    /**
     * The cached result of getDimensions; null means not yet loaded or reset.
     */
    private List<Dimension> dimensions;

    public BizModel(Model model) {
        this.id = model.getId();
        this.number = model.getNumber();
        this.ebByModel = model.isModelByEB();
    }

    /** The model of an epm_model row. */
    public BizModel(DynamicObject modelObj) {
        this(Model.of(modelObj));
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    /**
     * 按 EB 模型控制（否则按业务模型控制）
     */
    public boolean isEBByModel() {
        return ebByModel;
    }

    public Long getControlBusModelId() {
        return controlBusModelId;
    }

    public void setControlBusModelId(Long controlBusModelId) {
        this.controlBusModelId = controlBusModelId;
    }

    /**
     * 控制版本ID，没有控制版本时为 0
     */
    public Long getControlManagerId() {
        return controlManagerId;
    }

    public void setControlManagerId(Long controlManagerId) {
        this.controlManagerId = controlManagerId;
    }

    /**
     * 控制版本的预算版本成员
     */
    public DynamicObject getStartVersion() {
        return startVersion;
    }

    public void setStartVersion(DynamicObject startVersion) {
        this.startVersion = startVersion;
    }

    /**
     * 管控维度ID；为 null 时全部维度参与控制
     */
    public Set<Long> getControlDims() {
        return controlDims;
    }

    public void setControlDims(Set<Long> controlDims) {
        this.controlDims = controlDims;
        // The cached list was filtered with the previous set, so it is reset and the next
        // getDimensions reloads and refilters it.
        this.dimensions = null;
    }

    public IModelCacheHelper getModelCache() {
        return ModelCacheContext.getOrCreate(id);
    }

    /**
     * 参与控制的维度：未设置时取模型维度并按管控维度过滤
     */
    public List<Dimension> getDimensions() {
        if (dimensions == null) {
            // An empty list is kept as the cache; only null triggers a reload.
            dimensions = filterControlDims(BgDimensionServiceHelper.getDimensionByModel(this, false));
        }
        return dimensions;
    }

    /**
     * Stored as given, without filterControlDims; passing null makes the next getDimensions
     * reload.
     */
    public void setDimension(List<Dimension> dimensions) {
        this.dimensions = dimensions;
    }

    public Dimension getDimension(Long dimensionId) {
        for (Dimension dimension : getDimensions()) {
            // Dimensions with a null id are skipped, and a null argument never matches, so it
            // yields null.
            if (dimension.getId() != null && dimension.getId().equals(dimensionId)) {
                return dimension;
            }
        }
        return null;
    }

    public Map<String, Dimension> getDimensionMap() {
        Map<String, Dimension> map = new LinkedHashMap<>();
        for (Dimension dimension : getDimensions()) {
            // A repeated number overwrites the earlier value but keeps the earlier position in the
            // LinkedHashMap.
            map.put(dimension.getNumber(), dimension);
        }
        return map;
    }

    /**
     * 参与控制的维度在模型缓存中的维度对象，按维度编码
     */
    public Map<String, kd.epm.eb.common.cache.impl.Dimension> getDimensionMap(IModelCacheHelper modelCache) {
        Map<String, kd.epm.eb.common.cache.impl.Dimension> map = new LinkedHashMap<>();
        for (Dimension dimension : getDimensions()) {
            // Keys follow the control order of getDimensions; each value is looked up by number in
            // the cache passed in.
            map.put(dimension.getNumber(), modelCache.getDimension(dimension.getNumber()));
        }
        return map;
    }

    /**
     * 参与控制的维度编码，按维度顺序
     */
    public String[] getDimensionArrays() {
        List<Dimension> dims = getDimensions();
        String[] numbers = new String[dims.size()];
        for (int i = 0; i < numbers.length; i++) {
            numbers[i] = dims.get(i).getNumber();
        }
        return numbers;
    }

    public Collection<Dimension> getUserDefinedDimensions() {
        List<Dimension> userDefined = new ArrayList<>();
        for (Dimension dimension : getDimensions()) {
            if (BgDimensionServiceHelper.hasUserDefinedDimension(dimension)) {
                userDefined.add(dimension);
            }
        }
        return userDefined;
    }

    /**
     * 只保留管控维度：自定义维度和往来组织须在管控维度中，其余预置维度都参与；未设置管控维度时原样返回
     */
    public List<Dimension> filterControlDims(List<Dimension> dims) {
        // With no controlDims every dimension passes, and a null list stays null.
        if (controlDims == null || dims == null) {
            return dims;
        }
        List<Dimension> filtered = new ArrayList<>();
        for (Dimension dimension : dims) {
            boolean optional = BgDimensionServiceHelper.hasUserDefinedDimension(dimension)
                    || SysDimensionEnum.InternalCompany.getNumber().equals(dimension.getNumber());
            // Example: with controlDims {7}, a user-defined dimension with id 7 stays and one with
            // id 8 is dropped, while a dimension that is neither user-defined nor InternalCompany
            // stays whatever its id.
            if (!optional || controlDims.contains(dimension.getId())) {
                filtered.add(dimension);
            }
        }
        return filtered;
    }

    /**
     * 控制记录表：EB 模型为 t_eb_bgcontrolrecord，业务模型为 t_eb_cr+业务模型ID
     */
    public String getBgControlRecordTable() {
        // Example: business-model control with controlBusModelId 123 uses t_eb_cr123.
        return ebByModel ? "t_eb_bgcontrolrecord" : "t_eb_cr" + controlBusModelId;
    }
}
