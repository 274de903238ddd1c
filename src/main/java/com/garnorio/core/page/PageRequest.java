package com.garnorio.core.page;

/**
 * Asks for one page of items: the number of items to skip and the most items to return.
 */
public class PageRequest {

    private final int offset;

    private final int limit;

    public PageRequest(final int offset, final int limit) {
        this.offset = offset;
        this.limit = limit;
    }

    public int getOffset() {
        return offset;
    }

    public int getLimit() {
        return limit;
    }
}
