package kd.wtc.wtes.business.model;

import java.util.Map;

import lombok.AllArgsConstructor;

/** The rounding rules by id, handed in as init param ROUND_RULE. */
@AllArgsConstructor
public class RoundRuleData {

    private final Map<Long, RoundRule> rules;

    public RoundRule getById(long id) {
        return rules.get(id);
    }
}
