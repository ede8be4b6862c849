/*
 * Describes one sort order for a search. The tests set only sortField and sortBy and leave
 * nestedSort null, relying on the field name's prefix to pick plain, geo-distance or nested
 * sorting.
 */
package com.zalvilor.es.entity;

import org.elasticsearch.search.sort.NestedSortBuilder;

/**
 * 排序条件 实体类
 */
public class SortModel {

    private String sortField;   // 排序字段名，geo:字段 或 nested:路径.字段

    private String sortBy;  // 排序方式  asc, desc

    /**
     * Never set in the tests; nested sorting there comes from the nested: prefix of sortField
     * alone.
     */
    private NestedSortBuilder nestedSort;   // 嵌套排序

    public String getSortField() {
        return sortField;
    }

    public void setSortField(String sortField) {
        this.sortField = sortField;
    }

    public String getSortBy() {
        return sortBy;
    }

    public void setSortBy(String sortBy) {
        this.sortBy = sortBy;
    }

    public NestedSortBuilder getNestedSort() {
        return nestedSort;
    }

    public void setNestedSort(NestedSortBuilder nestedSort) {
        this.nestedSort = nestedSort;
    }
}
