package kd.wtc.wtes.business.model.rlqt.qtenum;

/** What a carry to the next period carries: a fixed amount or a percentage of the balance. */
public enum QTOverDrawTypeEnum {
    OVER_FIX,
    OVER_PERCENT
}
