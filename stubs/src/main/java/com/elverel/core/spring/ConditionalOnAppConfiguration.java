package com.elverel.core.spring;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Conditional;

/**
 * Replacement for the product's Spring condition: the bean exists when the setting named by key
 * equals value, ignoring case, or when the setting is missing and matchIfMissing is true.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
@Conditional(OnAppConfigurationCondition.class)
public @interface ConditionalOnAppConfiguration {
    String key();

    String value() default "true";

    boolean matchIfMissing() default false;
}
