/*
 * Stand-in for LitePal's ClusterQuery: the query that DataSupport.where(...) gives, run by find.
 */
package org.litepal.crud;

import java.util.Arrays;
import java.util.List;

public class ClusterQuery {
    private final String[] conditions;

    ClusterQuery(String[] conditions) {
        this.conditions = conditions;
    }

    /**
     * Only find exists here; LitePal's ClusterQuery also chains select, order, limit and offset.
     */
    public <T> List<T> find(Class<T> modelClass) {
        return DataSupport.find(modelClass, this);
    }

    String clause() {
        return conditions == null || conditions.length == 0 ? null : conditions[0];
    }

    String[] args() {
        return conditions == null || conditions.length < 2 ? null
                : Arrays.copyOfRange(conditions, 1, conditions.length);
    }
}
