/*
 * Turns a template model into a text of two tagged JSON sections, and back again. On write,
 * getObjectClassType walks the object graph by reflection and records interface-to-class pairs,
 * which are emitted ahead of the model's own JSON. On read, regular expressions cut the two
 * sections apart. The recorded names are loaded into an ITemplateParseConfig that tells fastjson
 * which concrete class to build for each interface, and the model is parsed with it.
 */
package kd.epm.eb.spread.template;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.parser.deserializer.ObjectDeserializer;
import com.alibaba.fastjson.support.spring.PropertyPreFilters;
import com.alibaba.fastjson.util.IdentityHashMap;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.util.ReflectionUtils;
import kd.bos.util.StringUtils;
import kd.epm.eb.spread.template.afix.serializer.FixtemplateSerializerUtil;

/**
 * TemplateModel java2json String 的工具类 带序列化类型的 json 转换
 */
public class TemplateModelJSONUtil {
        /**
         * Captures, non-greedily, the text after the opening "classNameMap":" marker up to the
         * first following "classNameMap, which is the wrapper that toJSONString writes around the
         * pair map.
         */
        private static final Pattern CLASS_NAME_MAP_PATTERN = Pattern.compile("\"classNameMap\":\"(.+?)\"classNameMap");

        private static final Pattern ITEMPLATEMODEL_PATTERN = Pattern.compile("\"iTemplateModel\":\"(.+?)\"iTemplateModel");

        /**
         * This is the live deserializer table of fastjson's global ParserConfig. A class that has
         * an entry here is never recorded as an interface implementation during the walk.
         */
        public static final IdentityHashMap<Type, ObjectDeserializer> IDENTITY_HASH_MAP =
                        ParserConfig.getGlobalInstance().getDerializers();

        /**
         * The pair map is built from the graph first, then map and model are serialized separately
         * and joined, map section first. For map JSON M and model JSON B the result is
         * "classNameMap":"M"classNameMap"iTemplateModel":"B"iTemplateModel.
         */
        public static String toJSONString(ITemplateModel iTemplateModel) {
                if (Objects.isNull(iTemplateModel)) {
                        throw new NullPointerException("iTemplateModel is null");
                }
                HashMap<Class, Class> classNameMap = new  HashMap<Class, Class>(16);
                getObjectClassType(iTemplateModel, classNameMap);
                // 获取序列化classNameMap json字符串
                String classNameMapJson = JSON.toJSONString(classNameMap);
                String classNameMapJsonString = "\"classNameMap\":\"" + classNameMapJson + "\"classNameMap";
                PropertyPreFilters filters = new PropertyPreFilters();
                PropertyPreFilters.MySimplePropertyPreFilter excludefilter = filters.addFilter();
                // The pre-filter has no target class, so these three property names are dropped
                // wherever they occur in the graph, nested objects included. The pair map was
                // built from the unfiltered graph.
                excludefilter.addExcludes("quoteMembers", "quoteMembersWithScope", "mdxNumber");
                // 获取序列化iTemplateModel json字符串
                String iTemplateModelJson =  JSON.toJSONString(iTemplateModel, excludefilter);
                String iTemplateModelJsonString =   "\"iTemplateModel\":\"" + iTemplateModelJson + "\"iTemplateModel";
                return classNameMapJsonString + iTemplateModelJsonString;
        }

        /**
         * Input that StringUtils.isEmpty reports as empty yields null. Text containing
         * "classNameMap" anywhere is treated as the tagged format and must hold both sections, or
         * a NullPointerException with a localized message is thrown; any other text goes to
         * FixtemplateSerializerUtil.read.
         */
        public static ITemplateModel parseITemplateModel(String jsonString) {
                if (StringUtils.isEmpty(jsonString)) {
                        return null;
                }
                ITemplateModel templateModel = null;
                if (jsonString.contains("classNameMap")) {

                        String classNameMapJson = getClassNameMapJsonString(jsonString);
                        String iTemplateModelJson = getiTemplateModelJsonString(jsonString);

                        // Keys and values arrive here as class-name strings, which
                        // initITemplateParseConfigClassNameMap loads into classes.
                        HashMap classNameMap = JSON.parseObject(classNameMapJson, HashMap.class);
                        // These two fixed entries overwrite whatever the text recorded for the two
                        // interfaces, so in this first pass those interfaces are always mapped to
                        // the Default classes.
                        classNameMap.put("kd.epm.eb.spread.template.dimension.IDimensionMember",
                                        "kd.epm.eb.spread.template.dimension.DefaultDimMember");
                        classNameMap.put("kd.epm.eb.spread.template.viewpointdim.IViewPointDimensionEntry",
                                        "kd.epm.eb.spread.template.viewpointdim.DefaultViewPointDimensionEntry");
                        ITemplateParseConfig iTemplateParseConfig = initITemplateParseConfigClassNameMap(classNameMap);
                        templateModel =
                                        JSON.parseObject(iTemplateModelJson, ITemplateModel.class, iTemplateParseConfig,
                                                        JSON.DEFAULT_PARSER_FEATURE);
                        // A JDK proxy result means fastjson built the root interface without a
                        // concrete class, so the recorded names did not resolve. The map JSON is
                        // then rewritten from the business.template package prefix to
                        // spread.template, in keys and values alike, and parsing is repeated. The
                        // retry map does not get the two fixed entries above.
                        if (templateModel instanceof Proxy) {
                                classNameMapJson = classNameMapJson.replaceAll("kd.epm.eb.business.template",
                                                "kd.epm.eb.spread.template");
                                classNameMap = JSON.parseObject(classNameMapJson, HashMap.class);
                                iTemplateParseConfig = initITemplateParseConfigClassNameMap(classNameMap);
                                templateModel =
                                                JSON.parseObject(iTemplateModelJson, ITemplateModel.class,
                                                                iTemplateParseConfig, JSON.DEFAULT_PARSER_FEATURE);
                        }
                } else {
                        templateModel = FixtemplateSerializerUtil.read(jsonString);
                }
                return templateModel;
        }

        /**
         * Depth-first walk that fills classNameMap. Null ends a branch, and an object whose class
         * is already present as a value is skipped. Values of the simple types excluded by
         * isPrimitive are leaves.
         */
        private static void getObjectClassType(Object obj, HashMap<Class, Class> classNameMap) {
                if (Objects.isNull(obj)) {
                        return;
                }
                Class<?> objClass = obj.getClass();
                for (Class clazz : classNameMap.values()) {
                        if (objClass.equals(clazz)) {
                                return;
                        }
                }
                // isPrimitive returns true for everything except primitives, wrappers, String, the
                // big-number, date and time classes and enums, so this branch handles types that
                // can hold nested objects.
                if (isPrimitive(objClass)) {
                        // For a List or a Set only the first element is walked, so a class that
                        // occurs only in later elements is not recorded.
                        if (List.class.isAssignableFrom(objClass)) {
                                List list = (List)obj;
                                if (list.size() > 0) {
                                        Object firstElement = list.get(0);
                                        getObjectClassType(firstElement, classNameMap);
                                }

                        } else if (Set.class.isAssignableFrom(objClass)) {
                                Set set = (Set)obj;
                                if (set.size() > 0) {
                                        Object firstElement = set.iterator().next();
                                        getObjectClassType(firstElement, classNameMap);
                                }
                        } else if (Map.class.isAssignableFrom(objClass)) {
                                Map map = (Map)obj;
                                if (map.size() > 0) {
                                        for (Object key : map.keySet()) {
                                                getObjectClassType(key, classNameMap);
                                        }
                                        for (Object value : map.values()) {
                                                getObjectClassType(value, classNameMap);
                                        }
                                }
                        } else {
                                // Only interfaces the class itself declares are taken, because
                                // getInterfaces excludes those of superclasses. The first class
                                // seen for an interface keeps the entry.
                                for (Class<?> anInterface : objClass.getInterfaces()) {
                                        if (Objects.isNull(classNameMap.get(anInterface))
                                                        && Objects.isNull(IDENTITY_HASH_MAP.get(objClass))) {
                                                classNameMap.put(anInterface, objClass);
                                        }
                                }

                                // getDeclaredFields leaves out inherited fields, so superclass
                                // state is not walked, while static fields are included. Each
                                // field is made accessible before it is read, and a read that
                                // still fails is skipped.
                                Field[] declaredFields = objClass.getDeclaredFields();
                                for (Field declaredField : declaredFields) {
                                        ReflectionUtils.makeAccessible(declaredField);
                                        try {
                                                Object fieldValue = declaredField.get(obj);
                                                getObjectClassType(fieldValue, classNameMap);
                                        } catch (IllegalAccessException ignored) {
                                                // ignored
                                        }
                                }
                        }
                }
        }

        /**
         * For example, Integer or an enum gives false, while an ArrayList or a template bean gives
         * true.
         */
        private static boolean isPrimitive(Class<?> clazz) {
                return !(clazz.isPrimitive() || clazz == Boolean.class
                                || clazz == Character.class
                                || clazz == Byte.class
                                || clazz == Short.class
                                || clazz == Integer.class
                                || clazz == Long.class
                                || clazz == Float.class
                                || clazz == Double.class
                                || clazz == BigInteger.class
                                || clazz == BigDecimal.class
                                || clazz == String.class
                                || clazz == Date.class
                                || clazz == java.sql.Date.class
                                || clazz == Time.class
                                || clazz == Timestamp.class
                                || clazz.isEnum());
        }

        /**
         * Returns group 1 of the first match, which is the raw pair-map JSON between the markers.
         */
        private static String getClassNameMapJsonString(String jsonString) {
                Matcher classNameMapMatcher = CLASS_NAME_MAP_PATTERN.matcher(jsonString);
                if (classNameMapMatcher.find()) {
                        return classNameMapMatcher.group(1);
                }
                // A missing section is reported as a NullPointerException with a localized message
                // instead of a null return.
                throw new NullPointerException(ResManager.loadKDString("jsonString格式有误，无法找到classNameMap格式串", "TemplateModelJSONUtil_0", "epm-eb-business",
                                new Object[0]));
        }

        private static String getiTemplateModelJsonString(String jsonString) {
                Matcher iTemplateModelMatcher = ITEMPLATEMODEL_PATTERN.matcher(jsonString);
                if (iTemplateModelMatcher.find()) {
                        return iTemplateModelMatcher.group(1);
                }
                throw new NullPointerException(ResManager.loadKDString("jsonString格式有误，无法找到iTemplateModel格式串", "TemplateModelJSONUtil_1", "epm-eb-business",
                                new Object[0]));
        }

        /**
         * Keeps a pair only if the key is an interface and the value is a non-interface,
         * non-abstract class assignable to it. A pair whose value is itself an interface is
         * dropped.
         */
        private static ITemplateParseConfig initITemplateParseConfigClassNameMap(HashMap classNameMap) {
                ITemplateParseConfig iTemplateParseConfig = new ITemplateParseConfig();
                for (Object entry : classNameMap.entrySet()) {
                        // A name that cannot be loaded drops only its own pair.
                        try {
                                Class<?> keyClass = loadClass((String)((Map.Entry)entry).getKey());
                                Class<?> valueClass = loadClass((String)((Map.Entry)entry).getValue());
                                if (keyClass.isInterface() && !valueClass.isInterface()
                                                && !java.lang.reflect.Modifier.isAbstract(valueClass.getModifiers())
                                                && keyClass.isAssignableFrom(valueClass)) {
                                        iTemplateParseConfig.getClassNameMap().put(keyClass, valueClass);
                                }
                        } catch (ClassNotFoundException ignored) {
                                // ignored
                        }
                }
                return iTemplateParseConfig;
        }

        /**
         * Loads through this class's loader without running static initializers, since initialize
         * is false.
         */
        private static Class<?> loadClass(String className) throws ClassNotFoundException {
                return Class.forName(className, false, TemplateModelJSONUtil.class.getClassLoader());
        }

        /**
         * Produces the same two-section output as the ITemplateModel overload but without the
         * property exclude filter. Java picks that overload when the argument's static type is
         * ITemplateModel and this one otherwise.
         */
        public static String toJSONString(Object obj) {
                if (Objects.isNull(obj)) {
                        throw new NullPointerException("iTemplateModel is null");
                }
                HashMap<Class, Class> classNameMap = new HashMap<Class, Class>(16);
                getObjectClassType(obj, classNameMap);
                // 获取序列化classNameMap json字符串
                String classNameMapJson = JSON.toJSONString(classNameMap);
                String classNameMapJsonString = "\"classNameMap\":\"" + classNameMapJson + "\"classNameMap";
                // 获取序列化iTemplateModel json字符串
                String iTemplateModelJson = JSON.toJSONString(obj);
                String iTemplateModelJsonString = "\"iTemplateModel\":\"" + iTemplateModelJson + "\"iTemplateModel";
                return classNameMapJsonString + iTemplateModelJsonString;
        }
}
