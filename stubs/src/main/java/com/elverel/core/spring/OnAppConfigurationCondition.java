package com.elverel.core.spring;

import com.elverel.core.AppImpl;

import java.util.Map;

import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.type.AnnotatedTypeMetadata;

/**
 * Replacement for the product's condition behind {@link ConditionalOnAppConfiguration}: reads the
 * same settings file that AppImpl loads.
 */
public class OnAppConfigurationCondition implements Condition {
    @Override
    public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {
        Map<String, Object> attributes = metadata.getAnnotationAttributes(ConditionalOnAppConfiguration.class.getName());
        String actual = new AppImpl().getString((String) attributes.get("key"));
        if (actual == null) {
            return (Boolean) attributes.get("matchIfMissing");
        }
        return actual.equalsIgnoreCase((String) attributes.get("value"));
    }
}
