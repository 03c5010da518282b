package org.lorlerix.config.interfaces;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a resolver whose recommendation handler switches it on for the files it recognises.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface EnableRecommendation {

    /**
     * The scan only checks whether this annotation is present, through reflection, so its
     * retention must stay RUNTIME.
     */
    String prefix();
}
