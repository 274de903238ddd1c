package com.garnorio.core.page;

import com.google.common.base.Function;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * One page of items together with the total number of items across all
 * pages.
 *
 */
public class Page<T> implements Iterable<T> {

    private int totalCount;
    private List<T> items;

    /**
     * Default constructor.
     */
    public Page() {
    }

    /**
     * Items are kept as given, not copied, and totalCount is not checked against items.size().
     * After the default constructor, items stays null until setItems, so iterating or transforming
     * throws.
     */
    public Page(int total, List<T> items) {
        this.totalCount = total;
        this.items = items;
    }

    /**
     * The total count is the total number of all items being represented,
     * regardless of how many the {@link #getItems()} is actually returning.
     *
     * @return the total number of items
     */
    public int getTotalCount() {
        return this.totalCount;
    }

    /**
     * The actual items of this page.
     */
    public List<T> getItems() {
        return this.items;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    public void setItems(List<T> items) {
        this.items = items;
    }

    public static <T> Page<T> newPage(int total, List<T> items) {
        return new Page<>(total, items);
    }

    /**
     * Keeps the total while holding no items, e.g. emptyPage(42) still reports 42. The list is
     * immutable.
     */
    public static <T> Page<T> emptyPage(int total) {
        return new Page<>(total, Collections.emptyList());
    }

    /**
     * Transforms the items of this page, using a {@link Function}, and the
     * result is a {@link Page} of the transformed instances.
     */
    @Nonnull
    public <V> Page<V> transform(@Nonnull Function<? super T, V> function) {
        // Lists.transform gives a lazy view. The function runs on every access, and later changes
        // to this page's list show through.
        return new Page<>(this.totalCount, Lists.transform(this.items, function));

    }

    /**
     * Provides the {@link Iterator} not for this but for the actual current
     * items in this list.
     */
    @Override
    public Iterator<T> iterator() {
        // Removing through this iterator changes the page's own list.
        return this.items.iterator();
    }
}
