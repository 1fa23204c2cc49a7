package com.talbevel.llsdk6.imsimpl.paging;

import com.talbevel.llsdk6.imsapi.paging.PagingCallback;
import com.talbevel.sdk.apiutil.SmApiException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * The objects a search found, handed out one page at a time: before the objects of a page are
 * first handed out, the callback prepares them (and may replace them).
 */
public class SearchResults<T> implements ListIterator<T>, Serializable {

    private static final long serialVersionUID = 1L;

    private static final Logger logger = Logger.getLogger(SearchResults.class);

    private List<T> data;
    private transient PagingCallback<T> callback;
    private SearchContext searchContext;
    private int cursor = 0;
    private int totalCount;
    private boolean[] prepared;
    private boolean afterPrevious;
    private Set<Message> messages = new LinkedHashSet<Message>();

    public SearchResults(Collection<? extends T> data) {
        this(data, null, null);
    }

    /** The objects the iterator gives, read at once. */
    public SearchResults(Iterator<? extends T> data) {
        this(toList(data), null, null);
    }

    private static <T> List<T> toList(Iterator<? extends T> it) {
        List<T> list = new ArrayList<T>();
        while (it != null && it.hasNext())
            list.add(it.next());
        return list;
    }

    public SearchResults(Collection<? extends T> data, PagingCallback<T> callback, SearchContext searchContext) {
        this.data = data == null ? new ArrayList<T>() : new ArrayList<T>(data);
        this.callback = callback;
        this.searchContext = searchContext;
        this.totalCount = this.data.size();
        this.prepared = new boolean[pageCount()];
    }

    public PagingCallback<T> getCallback() {
        return callback;
    }

    /** Replaces the callback; pages not handed out yet are prepared by the new one. */
    public void setCallback(PagingCallback<T> callback) {
        this.callback = callback;
    }

    public SearchContext getSearchContext() {
        return searchContext;
    }

    public int size() {
        return data.size();
    }

    /** The number of objects that matched the search, which can be more than were read. */
    public int getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    public Collection<Message> getMessages() {
        return messages;
    }

    public void addMessage(Message message) {
        messages.add(message);
    }

    /** All objects, every page prepared. */
    public List<T> getDataAsList() {
        for (int p = 0; p < prepared.length; p++)
            preparePage(p);
        return data;
    }

    /** All objects, every page prepared. */
    public Vector<T> toVector() {
        return new Vector<T>(getDataAsList());
    }

    /** Back to the first object. */
    public void first() {
        cursor = 0;
    }

    /** Leaves the object (and any equal to it) out of the results. */
    public void skip(Object o) {
        for (int i = data.size() - 1; i >= 0; i--) {
            if (o == null ? data.get(i) == null : o.equals(data.get(i))) {
                data.remove(i);
                totalCount--;
                if (i < cursor)
                    cursor--;
                afterRemoval(i);
            }
        }
        prepared = java.util.Arrays.copyOf(prepared, pageCount());
    }

    /** Leaves the objects out of the results. */
    public void skipAll(Collection<?> objects) {
        if (objects != null)
            for (Object o : objects)
                skip(o);
    }

    // ---- paging

    private int pageSize() {
        int size = searchContext == null ? 0 : searchContext.getPagingContext().getPageSize();
        return size <= 0 ? Math.max(data.size(), 1) : size;
    }

    private int pageCount() {
        return data.isEmpty() ? 0 : (data.size() + pageSize() - 1) / pageSize();
    }

    /** Keeps a page marked prepared only if no unprepared object moved into it. */
    private void afterRemoval(int index) {
        boolean[] p = new boolean[pageCount()];
        int page = index / pageSize();
        for (int k = 0; k < p.length && k < prepared.length; k++)
            p[k] = prepared[k] && (k < page || k + 1 >= prepared.length || prepared[k + 1]);
        prepared = p;
    }

    private void preparePage(int page) {
        if (page >= prepared.length || prepared[page])
            return;
        prepared[page] = true;
        if (callback == null)
            return;
        int from = page * pageSize();
        int to = Math.min(from + pageSize(), data.size());
        List<T> pageData = new ArrayList<T>(data.subList(from, to));
        try {
            callback.preparePage(pageData, searchContext);
        } catch (SmApiException e) {
            logger.error("Unable to prepare page " + page, e);
        }
        // the callback may have replaced, dropped or added objects
        data.subList(from, to).clear();
        data.addAll(from, pageData);
        if (pageData.size() != to - from) {
            boolean[] p = new boolean[pageCount()];
            System.arraycopy(prepared, 0, p, 0, Math.min(p.length, page + 1));
            prepared = p;
            if (cursor >= to)
                cursor += pageData.size() - (to - from);
            else if (cursor > from)
                cursor = Math.min(cursor, from + pageData.size());
        }
    }

    // ---- ListIterator

    /** Prepares the page of the next object first: the callback may drop objects. */
    public boolean hasNext() {
        while (cursor < data.size() && !prepared[cursor / pageSize()])
            preparePage(cursor / pageSize());
        return cursor < data.size();
    }

    public T next() {
        if (!hasNext())
            throw new NoSuchElementException();
        afterPrevious = false;
        return data.get(cursor++);
    }

    /** Prepares the page of the previous object first: the callback may drop objects. */
    public boolean hasPrevious() {
        while (cursor > 0 && !prepared[(cursor - 1) / pageSize()])
            preparePage((cursor - 1) / pageSize());
        return cursor > 0;
    }

    public T previous() {
        if (!hasPrevious())
            throw new NoSuchElementException();
        afterPrevious = true;
        return data.get(--cursor);
    }

    public int nextIndex() {
        return cursor;
    }

    public int previousIndex() {
        return cursor - 1;
    }

    public void remove() {
        int i = afterPrevious ? cursor : cursor - 1;
        if (i < 0 || i >= data.size())
            throw new IllegalStateException();
        data.remove(i);
        cursor = i;
        totalCount--;
        afterRemoval(i);
    }

    public void set(T o) {
        int i = afterPrevious ? cursor : cursor - 1;
        if (i < 0 || i >= data.size())
            throw new IllegalStateException();
        data.set(i, o);
    }

    public void add(T o) {
        data.add(cursor++, o);
        totalCount++;
        prepared = java.util.Arrays.copyOf(prepared, pageCount());
    }
}
