package kd.wtc.wtes.business.model.rlqt.qtenum;

/** How an expired balance is carried down. */
public enum QTCarryDownTypeEnum {
    QT_INVALID,
    QT_TO_NEXT,
    QT_TO_BUSINESS
}
