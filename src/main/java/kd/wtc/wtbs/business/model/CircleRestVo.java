package kd.wtc.wtbs.business.model;

import java.util.Date;

import lombok.Value;

/**
 * One cycle of a period circle. Cycles are equal when their values are, so a list finds the
 * current cycle with indexOf.
 */
@Value
public class CircleRestVo {
    long cycSetId;
    /** The period number. */
    int index;
    Date assignDate;
}
