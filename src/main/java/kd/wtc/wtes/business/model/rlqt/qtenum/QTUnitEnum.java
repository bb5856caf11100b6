package kd.wtc.wtes.business.model.rlqt.qtenum;

/** The unit of a quota. */
public enum QTUnitEnum {
    DAY,
    HOUR
}
