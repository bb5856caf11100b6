package kd.wtc.wtes.business.model.rlqt;

import lombok.Value;

/** The generation settings of one quota detail. */
@Value
public class QTGenCfEntry {
    long qtDetailId;
    /** A RoundRule id, 0 for none. */
    long roundRule;
}
