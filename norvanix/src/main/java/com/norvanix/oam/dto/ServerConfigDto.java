/*
 * Mutable bean holding a server configuration: an integer rate, a set of rule objects and a set of
 * metric names. The setters store the given set references directly.
 */
package com.norvanix.oam.dto;

import com.norvanix.oam.protocol.dto.ServerConfigRuleDto;

import java.util.Set;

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
