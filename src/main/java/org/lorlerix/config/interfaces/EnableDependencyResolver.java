package org.lorlerix.config.interfaces;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a resolver that the scan creates when all its enable flags are true and none of its
 * disable flags is.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface EnableDependencyResolver {

    /**
     * Setting keys. A key that is missing or not true counts as false.
     */
    String[] enableFlags();

    /**
     * Empty by default, so only the enable flags decide.
     */
    String[] disableFlags() default {};
}
