/*
 * Carries everything one paged search needs: the target index, page and size, free text, the
 * fields to return, grouped filter terms and sort orders. One instance can be reused across calls
 * by changing single fields, as the tests do between two pages.
 */
package com.zalvilor.es.entity;

import java.util.List;

/**
 * 搜索条件 实体类
 */
public class SearchCondition {

    private String index;   // 索引名称

    /**
     * Counts from 1, so page 2 with size 1 returns the second match in sort order.
     */
    private Integer page;   // 第几页数据

    private Integer size;   // 每页的容量

    private String text;    // 搜索词，匹配 aliasTitle, title, goodsId, id, goodsSign

    private String returnFields;    // 返回字段，多个用逗号隔开

    /**
     * Each inner list is one group of terms built by the service's generateSearchTerm helpers.
     * Callers may add to an inner list after setting it, as the count test does, so the list
     * passed in should be mutable.
     */
    private List<List<SearchTerm>> searchTermList;  // 搜索条件

    private List<SortModel> sortModelList;  // 排序条件

    public String getIndex() {
        return index;
    }

    public void setIndex(String index) {
        this.index = index;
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

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getReturnFields() {
        return returnFields;
    }

    public void setReturnFields(String returnFields) {
        this.returnFields = returnFields;
    }

    public List<List<SearchTerm>> getSearchTermList() {
        return searchTermList;
    }

    public void setSearchTermList(List<List<SearchTerm>> searchTermList) {
        this.searchTermList = searchTermList;
    }

    public List<SortModel> getSortModelList() {
        return sortModelList;
    }

    public void setSortModelList(List<SortModel> sortModelList) {
        this.sortModelList = sortModelList;
    }
}
