package kd.wtc.wtes.business.model.quotacal.detailadjust;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;

/** The carry adjustments by attendance file bid, handed in as init param QT_DETAIL_CARRY_AJ. */
@AllArgsConstructor
public class QTDetailCarryAdjustTable {

    private final Map<Long, List<QTDetailCarryAdjust>> adjustsByAttFileBid;

    /** That file's adjustments in table order, or null for none. */
    public List<QTDetailCarryAdjust> getQtDetailCarryAdjustByBid(long attFileBid) {
        return adjustsByAttFileBid.get(attFileBid);
    }
}
