// Stand-in for the host platform's API: calls a service of an application by name. A service of this project
// (app "epm") is its own class kd.epm.<cloud>.<...>.<Service>, found by name; other applications' services are
// the small stand-ins of kd.bos.servicehelper.app.
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.KDException;

public class DispatchServiceHelper {
    private static final Map<String, Object> SERVICES = new ConcurrentHashMap<>();
    /** Services of this project that stand under another class name. */
    private static final Map<String, String> OWN_NAMES = Map.of("eb.MemberQuoteService", "kd.epm.eb.business.quote.MemberQuote",
        "eb.OlapService", "kd.epm.eb.olap.OlapServiceCaller");
    private static final String[] OWN_PACKAGES = {"service", "service.impl", "business.service", "business.service.impl",
        "common.service", "common.service.impl", "mservice", "mservice.impl"};

    private DispatchServiceHelper() {
    }

    /** Registers the object that answers for a service name (appId.serviceName). */
    public static void register(String appId, String serviceName, Object service) {
        SERVICES.put(appId + "." + serviceName, service);
    }

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        Object service = SERVICES.computeIfAbsent(appId + "." + serviceName, k -> find(cloudId, appId, serviceName));
        for (Method m : service.getClass().getMethods()) {
            if (m.getName().equals(methodName) && m.getParameterCount() == params.length && fits(m, params)) {
                try {
                    return m.invoke(service, params);
                } catch (InvocationTargetException e) {
                    if (e.getCause() instanceof RuntimeException) {
                        throw (RuntimeException) e.getCause();
                    }
                    throw new KDException(e.getCause(), new kd.bos.exception.ErrorCode("dispatch", String.valueOf(e.getCause())));
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new KDException("no method " + methodName + " in service " + appId + "." + serviceName);
    }

    private static boolean fits(Method m, Object[] params) {
        Class<?>[] types = m.getParameterTypes();
        for (int i = 0; i < types.length; i++) {
            if (params[i] != null && !types[i].isPrimitive() && !types[i].isInstance(params[i])) {
                return false;
            }
        }
        return true;
    }

    private static Object find(String cloudId, String appId, String serviceName) {
        String[] candidates;
        if (OWN_NAMES.containsKey(appId + "." + serviceName)) {
            candidates = new String[] {OWN_NAMES.get(appId + "." + serviceName)};
        } else if ("epm".equals(cloudId)) {
            candidates = new String[OWN_PACKAGES.length * 2];
            for (int i = 0; i < OWN_PACKAGES.length; i++) {
                candidates[2 * i] = "kd.epm." + appId + "." + OWN_PACKAGES[i] + "." + serviceName + "Impl";
                candidates[2 * i + 1] = "kd.epm." + appId + "." + OWN_PACKAGES[i] + "." + serviceName;
            }
        } else {
            candidates = new String[] {"kd.bos.servicehelper.app." + cloudId + "." + appId + "." + serviceName};
        }
        for (String name : candidates) {
            try {
                Class<?> c = Class.forName(name);
                for (String factory : new String[] {"get", "getInstance"}) {
                    try {
                        Method m = c.getMethod(factory);
                        if (java.lang.reflect.Modifier.isStatic(m.getModifiers()) && c.isAssignableFrom(m.getReturnType())) {
                            return m.invoke(null);
                        }
                    } catch (NoSuchMethodException e) {
                        // no factory of this name
                    }
                }
                if (!c.isInterface() && !java.lang.reflect.Modifier.isAbstract(c.getModifiers())) {
                    return c.getDeclaredConstructor().newInstance();
                }
            } catch (ClassNotFoundException e) {
                // try the next place
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create service " + name, e);
            }
        }
        throw new KDException("no service " + cloudId + "." + appId + "." + serviceName);
    }
}
