package kd.wtc.wtes.business.model.rlqt.qtenum;

/** Which date of an instance a carried date is taken from. */
public enum QTDateConfigTypeEnum {
    QT_DATE_START,
    QT_DATE_END
}
