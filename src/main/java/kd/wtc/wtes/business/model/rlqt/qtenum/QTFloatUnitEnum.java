package kd.wtc.wtes.business.model.rlqt.qtenum;

/** The unit of a delay. */
public enum QTFloatUnitEnum {
    NATURAL_DAY,
    NATURAL_MONTH
}
