/*
 * Groups four marker annotations; only Accompanying carries a value, reliantParam.
 */
package org.welbevik.annotation;

public class ParamType {

    public @interface Required {}

    public @interface Optional {}

    public @interface Suggested {}

    public @interface Accompanying {
        String reliantParam();
    }
}
