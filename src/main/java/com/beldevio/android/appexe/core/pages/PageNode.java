/*
 * Doubly linked list node naming a page. Callers chain pages with linkNext or appendToEnd, walk
 * forward to the tail with getLast and walk backward with getPrevious.
 */
package com.beldevio.android.appexe.core.pages;

/**
 * purpose of this class is to define the node that will be used for
 * connecting the pages dynamically..
 */
public class PageNode {

    private String name;
    private PageNode next = null;
    private PageNode prev = null;

    public PageNode(String pagename) {
        this.name = pagename;
    }

    /**
     * Overwrites both links without unlinking any node that was previously after this one.
     */
    public void linkNext(PageNode next) {
        next.prev = this;
        this.next = next;
    }

    /**
     * Walks from this node to the tail and hangs the node there, linking it in both directions.
     */
    public void appendToEnd(PageNode node) {
        PageNode item = next;
        if(item != null) {
            while (true) {
                PageNode next = item.next;
                if(next == null) break;
                item = next;
            }
            node.prev = item;
            item.next = node;
        } else {
            node.prev = this;
            next = node;
        }

    }

    public PageNode getLast() {
        PageNode item = next;
        if(item != null) {
            while(true) {
                PageNode next = item.next;
                if(next == null) {
                    break;
                } else {
                    item = next;
                }
            }
        } else {
            item = this;
        }
        return item;
    }
    public PageNode getPrevious() {
        return this.prev;
    }
    public String getName() {
        return this.name;
    }
    /**
     * Only this side is cleared; the detached node still points back here through prev.
     */
    public void detachNext() {
        this.next = null;
    }
}
