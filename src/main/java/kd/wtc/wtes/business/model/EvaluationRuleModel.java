package kd.wtc.wtes.business.model;

import lombok.Value;

/** Which configured rule, by id and entity number, made a node. */
@Value(staticConstructor = "of")
public class EvaluationRuleModel {
    Long id;
    String entityNumber;
}
