package kd.epm.eb.spread.template;

import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.parser.deserializer.ObjectDeserializer;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

/**
 * Parser settings that read each interface of a template model as the concrete class recorded for
 * it when the model was written.
 */
public class ITemplateParseConfig extends ParserConfig {

    private final Map<Class, Class> classNameMap = new HashMap<>(16);

    public Map<Class, Class> getClassNameMap() {
        return classNameMap;
    }

    /** Both a list's elements and a bean's fields are read through this one. */
    @Override
    public ObjectDeserializer getDeserializer(Class<?> clazz, Type type) {
        Class implClass = classNameMap.get(clazz);
        return implClass != null ? super.getDeserializer(implClass, implClass) : super.getDeserializer(clazz, type);
    }
}
