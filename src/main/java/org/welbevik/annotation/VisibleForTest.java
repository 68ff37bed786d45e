package org.welbevik.annotation;

/**
 * Indicate that the annotated element is visible only for testing
 */
public @interface VisibleForTest {
}
