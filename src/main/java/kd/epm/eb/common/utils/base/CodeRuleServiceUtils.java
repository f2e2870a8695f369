package kd.epm.eb.common.utils.base;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Sequence numbers of the objects of an entity (each model counts on its own), kept in
 * eb_coderuleseq (entity, model, value), as five-digit texts.
 */
public class CodeRuleServiceUtils {

    private CodeRuleServiceUtils() {
    }

    /** The next number of each object, in their order. */
    public static synchronized List<String> getNumberStringList(String entity, List<DynamicObject> objects) {
        List<String> numbers = new ArrayList<>(objects.size());
        for (DynamicObject object : objects) {
            Object model = object.containsProperty("modelid") ? object.get("modelid") : null;
            QFilter[] filters = {new QFilter("entity", "=", entity), new QFilter("model", "=", model == null ? 0L : model)};
            DynamicObject seq = BusinessDataServiceHelper.loadSingle("eb_coderuleseq", "id,entity,model,value", filters);
            if (seq == null) {
                seq = BusinessDataServiceHelper.newDynamicObject("eb_coderuleseq");
                seq.set("entity", entity);
                seq.set("model", model == null ? 0L : model);
                seq.set("value", 0);
            }
            int next = seq.getInt("value") + 1;
            seq.set("value", next);
            SaveServiceHelper.save(new DynamicObject[] {seq});
            numbers.add(String.format("%05d", next));
        }
        return numbers;
    }
}
