package kd.epm.eb.common.cache;

import java.util.List;

import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.Model;

/**
 * Questions to the model cache of a model object.
 */
public class ModelCacheServiceHelper {

    private ModelCacheServiceHelper() {
    }

    /** The members of a range (RangeEnum code) around a member of a dimension of the model. */
    public static List<Member> getMember(Model model, String dimNumber, String number, int range) {
        return ModelCacheContext.getOrCreate(model.getId()).getMember(dimNumber, number, range);
    }
}
