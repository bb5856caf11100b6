/*
 * Holds what an evaluator reads for one attendance file: plain fields the caller sets, variables
 * kept per scope, and init params by key. Nothing is checked when a value is set. A read fails
 * only through getInitParamMust, when the param is missing.
 */
package kd.wtc.wtes.business.quota.std;

import java.util.Collections;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.wtc.wtbs.business.model.CircleRestVo;
import kd.wtc.wtes.business.core.VScope;
import lombok.Getter;
import lombok.Setter;

/** The quota calculation's context for one attendance file; the caller fills it. */
public class QuotaContextStd {

    @Getter
    @Setter
    private List<QuotaDataNodeStd> allDataNodes;
    @Getter
    @Setter
    private long quotaTypeId;
    @Getter
    @Setter
    private CircleRestVo circleRestVo;
    @Getter
    @Setter
    private Date chainDate;
    /**
     * A scope's inner map is made on the first put, and the EnumMap keeps one inner map per
     * VScope.
     */
    private final Map<VScope, Map<String, Object>> variables = new EnumMap<>(VScope.class);
    private final Map<String, Object> initParams = new HashMap<>();

    /**
     * Gives null both for a key never put and for a key put with null, so the two cases look the
     * same.
     */
    public Object getVariable(String key, VScope scope) {
        return variables.getOrDefault(scope, Collections.emptyMap()).get(key);
    }

    public void putVariable(String key, VScope scope, Object value) {
        variables.computeIfAbsent(scope, s -> new HashMap<>()).put(key, value);
    }

    /** The init param under that key; fails with the key's name when it is missing. */
    public <T> T getInitParamMust(String key, Class<T> type) {
        // A stored null counts as missing. A value of the wrong type fails in Class.cast with a
        // ClassCastException.
        Object value = initParams.get(key);
        if (value == null) {
            throw new IllegalStateException("Missing init param " + key);
        }
        return type.cast(value);
    }

    public void putInitParam(String key, Object value) {
        initParams.put(key, value);
    }
}
