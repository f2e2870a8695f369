/*
 * Wraps one set of long ids, which is stored and returned by reference and is null until setResult
 * is called.
 */
package kd.epm.eb.common.dao.memberQuote;

import java.io.Serializable;
import java.util.Set;

public class MemberQuoteReturnMsg implements Serializable {

    private Set<Long> result;

    public Set<Long> getResult() {
        return result;
    }

    public void setResult(Set<Long> result) {
        this.result = result;
    }
}
