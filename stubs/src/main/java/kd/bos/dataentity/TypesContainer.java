// Stand-in for the host platform's API: creates an instance of a class by name.
package kd.bos.dataentity;

public class TypesContainer {
    private TypesContainer() {
    }

    public static Object createInstance(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("cannot create " + className, e);
        }
    }
}
