/*
 * Immutable result of a reference check, with messages that can be combined through merge.
 */
package kd.epm.eb.business.quote;

/**
 * 引用检查结果：是否被引用，以及引用说明
 */
public class QuoteCheckResult {

    /**
     * Shared instance for "no reference"; checks return it when nothing is found.
     */
    public static final QuoteCheckResult PASS_RESULT = new QuoteCheckResult(false, "");

    private final boolean hasQuote;
    private final String msg;

    public QuoteCheckResult(boolean hasQuote, String msg) {
        this.hasQuote = hasQuote;
        // Null is stored as an empty message, so merge can concatenate without null checks.
        this.msg = msg == null ? "" : msg;
    }

    public boolean isHasQuote() {
        return hasQuote;
    }

    public String getMsg() {
        return msg;
    }

    /**
     * 合并两次检查：任一被引用即被引用，说明依次连接
     */
    public QuoteCheckResult merge(QuoteCheckResult other) {
        if (other == null || !other.hasQuote) {
            return this;
        }
        if (!hasQuote) {
            return other;
        }
        // Both sides are referenced: messages are concatenated with no separator, for example "A,"
        // + "B," gives "A,B,".
        return new QuoteCheckResult(true, msg + other.msg);
    }
}
