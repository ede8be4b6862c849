/*
 * Holds one search condition as plain data: a field name, its value as a string, a comparison kind
 * and the bool clause it joins. It has no logic, and its setters check nothing, so every field may
 * be null.
 */
package com.zalvilor.es.entity;

/**
 * 搜索条件 实体类
 */
public class SearchTerm {

    private String field;   // 搜索字段名

    private String value;   // 搜索值

    private SignEnum sign;  // 操作标志位  大 （gt) 小 (lt) 等

    private BoolEnum boolType; // 搜索条件类型  must, should, must_not

    /**
     * Constants are lowercase, so name() yields exactly must, should and must_not.
     */
    public enum BoolEnum {
        must,should, must_not
    }

    /**
     * Every sign uses the same string value, including the range comparisons.
     */
    public enum SignEnum {
        neq,
        eq,
        text,
        lt,
        lte,
        gt,
        gte,
        phrase,
        prefix,
        exists
    }

    public SignEnum getSign() {
        return sign;
    }

    public void setSign(SignEnum sign) {
        this.sign = sign;
    }

    public String getField() {
        return field;
    }

    public void setField(String field) {
        this.field = field;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public BoolEnum getBoolType() {
        return boolType;
    }

    public void setBoolType(BoolEnum boolType) {
        this.boolType = boolType;
    }
}
