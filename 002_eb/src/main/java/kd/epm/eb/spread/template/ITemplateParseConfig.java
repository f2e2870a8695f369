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

    @Override
    public ObjectDeserializer getDeserializer(Type type) {
        Class implClass = type instanceof Class ? classNameMap.get(type) : null;
        return super.getDeserializer(implClass != null ? implClass : type);
    }
}
