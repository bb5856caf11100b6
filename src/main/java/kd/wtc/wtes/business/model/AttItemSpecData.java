package kd.wtc.wtes.business.model;

import java.util.Date;
import java.util.List;

import lombok.AllArgsConstructor;

/** The versions of the attendance items, handed in as init param ATT_ITEM_SPEC. */
@AllArgsConstructor
public class AttItemSpecData {

    private final List<AttItemSpec> specs;

    /** The version of that item in force on that date, else null. */
    public AttItemSpec getByBidAndDate(long bid, Date date) {
        return specs.stream().filter(spec -> spec.getBid() == bid && spec.isInForce(date)).findFirst().orElse(null);
    }
}
