/*
 * Holds one page of search results together with the totals needed to page through them. The list
 * holds whatever element type the search was asked for: mapped beans when a class is given, and
 * JSON objects when the class is null.
 */
package com.zalvilor.es.entity;

import java.util.List;

/**
 * 分页结果 实体类
 */
public class PackPage<T> {

    private Long total;     // 总条数

    /**
     * With two matches and a size of 1, this is 2, since it is the total divided by the size and
     * rounded up.
     */
    private Integer pages;  // 总页数

    private Integer page;   // 第几页数据

    private Integer size;   // 每页的容量

    private List<T> list;   // 当前页数据

    public Long getTotal() {
        return total;
    }

    public void setTotal(Long total) {
        this.total = total;
    }

    public Integer getPages() {
        return pages;
    }

    public void setPages(Integer pages) {
        this.pages = pages;
    }

    public Integer getPage() {
        return page;
    }

    public void setPage(Integer page) {
        this.page = page;
    }

    public Integer getSize() {
        return size;
    }

    public void setSize(Integer size) {
        this.size = size;
    }

    public List<T> getList() {
        return list;
    }

    public void setList(List<T> list) {
        this.list = list;
    }
}
