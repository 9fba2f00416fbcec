/*
 * Search filters for streams, with limit and offset for paging; every filter is nullable and can
 * be left out, but showClosed starts set.
 */
package com.norvanix.oam.dto.stream;

public class StreamFindDto {

    private Long node;
    /**
     * A node can be chosen by id, by host name or by ip.
     */
    private String nodeHostName;
    private String nodeIp;
    private String mediaId;
    private String name;
    private String status;
    /**
     * Starts as false rather than null, so a caller that never sets it still gets a definite
     * value; the setter can still store null.
     */
    private Boolean showClosed = false;
    /**
     * A boxed Long here, but a primitive long in StreamDto.
     */
    private Long publisher;
    /**
     * limit and offset are boxed Longs, so paging can be left out entirely.
     */
    private Long limit;
    private Long offset;

    public Long getNode() {
        return node;
    }

    public void setNode(Long node) {
        this.node = node;
    }

    public String getNodeHostName() {
        return nodeHostName;
    }

    public void setNodeHostName(String nodeHostName) {
        this.nodeHostName = nodeHostName;
    }

    public String getNodeIp() {
        return nodeIp;
    }

    public void setNodeIp(String nodeIp) {
        this.nodeIp = nodeIp;
    }

    public String getMediaId() {
        return mediaId;
    }

    public void setMediaId(String mediaId) {
        this.mediaId = mediaId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Boolean getShowClosed() {
        return showClosed;
    }

    public void setShowClosed(Boolean showClosed) {
        this.showClosed = showClosed;
    }

    public Long getPublisher() {
        return publisher;
    }

    public void setPublisher(Long publisher) {
        this.publisher = publisher;
    }

    public Long getLimit() {
        return limit;
    }

    public void setLimit(Long limit) {
        this.limit = limit;
    }

    public Long getOffset() {
        return offset;
    }

    public void setOffset(Long offset) {
        this.offset = offset;
    }
}
