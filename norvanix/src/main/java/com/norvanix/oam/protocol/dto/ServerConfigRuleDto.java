package com.norvanix.oam.protocol.dto;

/**
 * One rule of a node's config: which streams the profile applies to.
 * {@link #filterType} is a {@link ProfileRuleType} id, {@link #filterValue} its value.
 */
public class ServerConfigRuleDto {

    /**
     * Boxed Long, so an unset filter type stays null rather than 0.
     */
    private Long filterType;
    private String filterValue;

    public Long getFilterType() {
        return filterType;
    }

    public void setFilterType(Long filterType) {
        this.filterType = filterType;
    }

    public String getFilterValue() {
        return filterValue;
    }

    public void setFilterValue(String filterValue) {
        this.filterValue = filterValue;
    }
}
