/*
 * Mutable holder for a rate, a set of rule DTOs and a set of metric names, set and read through
 * plain accessors.
 */
package com.norvanix.oam.protocol.dto;

import java.util.Set;

@Deprecated
public class ServerConfigDto {

    private int rate;
    private Set<ServerConfigRuleDto> rules;
    private Set<String> metrics;

    public int getRate() {
        return rate;
    }

    public void setRate(int rate) {
        this.rate = rate;
    }

    /**
     * Returns the stored set itself, so callers that change it change this object; null until
     * setRules is called.
     */
    public Set<ServerConfigRuleDto> getRules() {
        return rules;
    }

    public void setRules(Set<ServerConfigRuleDto> rules) {
        this.rules = rules;
    }

    public Set<String> getMetrics() {
        return metrics;
    }

    public void setMetrics(Set<String> metrics) {
        this.metrics = metrics;
    }
}
