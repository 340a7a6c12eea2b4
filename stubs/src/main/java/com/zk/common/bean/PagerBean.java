/*
 * Platform stand-in: the platform's grid paging bean (com.zk.common.bean).
 */
package com.zk.common.bean;

/**
 * One page of a grid: page number (from 1), rows per page, and the total row count once queried.
 */
public class PagerBean {

    private int page = 1;

    private int rows = 20;

    private long total;

    public PagerBean() {
    }

    public PagerBean(int page, int rows) {
        this.page = page;
        this.rows = rows;
    }

    /**
     * Index of the first row of this page (from 0).
     */
    public int getFirstResult() {
        return (page - 1) * rows;
    }

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public int getRows() {
        return rows;
    }

    public void setRows(int rows) {
        this.rows = rows;
    }

    public long getTotal() {
        return total;
    }

    public void setTotal(long total) {
        this.total = total;
    }
}
