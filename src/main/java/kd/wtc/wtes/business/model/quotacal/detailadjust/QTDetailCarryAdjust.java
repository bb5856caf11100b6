package kd.wtc.wtes.business.model.quotacal.detailadjust;

import lombok.Value;

/** A carry adjustment of one quota detail; its carry-down config may be missing. */
@Value
public class QTDetailCarryAdjust {
    Long id;
    long qtDetailId;
    QTDetailCarryDown qtDetailCarryDown;
}
