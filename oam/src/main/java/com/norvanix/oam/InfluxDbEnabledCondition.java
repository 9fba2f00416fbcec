/*
 * Matches only when the metric_store property is exactly "influx". A missing property reads as
 * "none", so beans guarded by this condition are skipped.
 */
package com.norvanix.oam;

import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.type.AnnotatedTypeMetadata;

public class InfluxDbEnabledCondition implements Condition {
    @Override
    public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {
        return context.getEnvironment().getProperty("metric_store", "none").equals("influx");
    }
}
