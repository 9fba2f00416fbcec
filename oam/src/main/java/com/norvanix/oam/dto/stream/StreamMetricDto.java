/*
 * Picks one stream's metrics by node id and media id, with limit and offset for paging.
 */
package com.norvanix.oam.dto.stream;

public class StreamMetricDto {

    private Long node;
    private String mediaId;
    /**
     * Primitive ints, so unset limit and offset read 0, and an absent value cannot be told apart
     * from zero.
     */
    private int limit;
    private int offset;

    public Long getNode() {
        return node;
    }

    public void setNode(Long node) {
        this.node = node;
    }

    public String getMediaId() {
        return mediaId;
    }

    public void setMediaId(String mediaId) {
        this.mediaId = mediaId;
    }

    public int getLimit() {
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }
}
