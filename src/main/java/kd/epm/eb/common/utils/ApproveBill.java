/*
 * Holds, inside an outer class that cannot be instantiated, a serializable bean for one template
 * member of an approval bill. The bean keeps an id, number, name and int scope, each read and
 * written through a plain getter and setter.
 */
package kd.epm.eb.common.utils;

import java.io.Serializable;

/**
 * Data of approval bills.
 */
public class ApproveBill {

    /**
     * The private constructor stops instances, so ApproveBill only groups its nested types.
     */
    private ApproveBill() {
    }

    /** A member an approval bill's template names for a dimension, with the range taken around it. */
    public static class ApproveTempPojo implements Serializable {

        /**
         * A fixed serialVersionUID keeps serialized beans readable as long as the fields stay
         * compatible.
         */
        private static final long serialVersionUID = 1L;

        private Long id;
        private String number;
        private String name;
        /**
         * Unlike the other fields, which start as null, scope is 0 until it is set.
         */
        private int scope;

        public Long getId() {
            return id;
        }

        public void setId(Long id) {
            this.id = id;
        }

        public String getNumber() {
            return number;
        }

        public void setNumber(String number) {
            this.number = number;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public int getScope() {
            return scope;
        }

        public void setScope(int scope) {
            this.scope = scope;
        }
    }
}
