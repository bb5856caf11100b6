package kd.wtc.wtes.business.model.rlqt.qtenum;

/** The day a carry to the business area vests on. */
public enum QTVestDayEnum {
    QT_NEXT_GENG_STARTDAY,
    QT_CUR_GENG_ENDDAY
}
