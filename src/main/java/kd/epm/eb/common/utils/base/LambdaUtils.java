package kd.epm.eb.common.utils.base;

import java.util.function.Consumer;
import java.util.function.Function;

/**
 * Runs blocks of code given as lambdas: a block may throw any exception (checked ones come out as
 * RuntimeException), or hand it to a handler.
 */
public class LambdaUtils {

    private LambdaUtils() {
    }

    /** A block without a result. */
    @FunctionalInterface
    public interface Block {
        void run() throws Throwable;
    }

    /** A block with a result. */
    @FunctionalInterface
    public interface Getter<T> {
        T get() throws Throwable;
    }

    private static RuntimeException unchecked(Throwable e) {
        if (e instanceof RuntimeException) {
            return (RuntimeException) e;
        }
        if (e instanceof Error) {
            throw (Error) e;
        }
        return new RuntimeException(e);
    }

    public static void run(Block block) {
        try {
            block.run();
        } catch (Throwable e) {
            throw unchecked(e);
        }
    }

    public static <T> T get(Getter<T> getter) {
        try {
            return getter.get();
        } catch (Throwable e) {
            throw unchecked(e);
        }
    }

    /** The block's result; when it throws, the handler gets the throwable and the result is null. */
    public static <T> T get(Getter<T> getter, Consumer<Throwable> handler) {
        try {
            return getter.get();
        } catch (Throwable e) {
            handler.accept(e);
            return null;
        }
    }

    /** Applies a function to a set of parameters. */
    public static <T> T apply(ParamPojo params, Function<ParamPojo, T> function) {
        return function.apply(params);
    }

    public static ParamPojo getParamPojo(Object[] params) {
        return new ParamPojo(params);
    }

    /** Does nothing: a handler that ignores what it is given. */
    public static void doNothing() {
        // nothing to do
    }

    /** Parameters passed to a function, read by index. */
    public static class ParamPojo {
        private final Object[] params;

        ParamPojo(Object[] params) {
            this.params = params;
        }

        @SuppressWarnings("unchecked")
        public <T> T get(int index) {
            return (T) params[index];
        }
    }
}
