/*
 * Node holding one quota item instance, the rule that instance matched, and the configured rule
 * that made the node. It can be built only through the Lombok builder, so any part a caller leaves
 * out stays null.
 */
package kd.wtc.wtes.business.quota.datanode;

import java.util.List;

import kd.wtc.wtes.business.model.EvaluationRuleModel;
import kd.wtc.wtes.business.quota.model.QuotaAttItemInstance;
import kd.wtc.wtes.business.quota.std.QuotaDataNodeStd;
import lombok.Builder;
import lombok.Getter;

@Getter
public class QuotaAttItemValue extends QuotaDataNode implements QuotaAttItemValueStd {

    private final QuotaAttItemInstance attItemInstance;
    private final Object matchedRule;
    private final EvaluationRuleModel evaluationRule;

    @Builder
    private QuotaAttItemValue(QuotaAttItemInstance attItemInstance, Object matchedRule,
                              List<QuotaDataNodeStd> parentDataNodes, EvaluationRuleModel evaluationRule) {
        // A null parent list counts as no parents. Each parent given must be a QuotaDataNode,
        // because the base constructor casts it and marks it as no longer a leaf.
        super(parentDataNodes);
        this.attItemInstance = attItemInstance;
        this.matchedRule = matchedRule;
        this.evaluationRule = evaluationRule;
    }
}
