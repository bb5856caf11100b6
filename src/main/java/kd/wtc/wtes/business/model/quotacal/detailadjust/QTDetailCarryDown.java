package kd.wtc.wtes.business.model.quotacal.detailadjust;

import java.math.BigDecimal;

import kd.wtc.wtes.business.model.rlqt.qtenum.QTCarryDownTypeEnum;
import kd.wtc.wtes.business.model.rlqt.qtenum.QTDateConfigTypeEnum;
import kd.wtc.wtes.business.model.rlqt.qtenum.QTFloatUnitEnum;
import kd.wtc.wtes.business.model.rlqt.qtenum.QTOverDrawTypeEnum;
import kd.wtc.wtes.business.model.rlqt.qtenum.QTVestDayEnum;
import lombok.AccessLevel;
import lombok.Builder;
import lombok.Getter;
import lombok.Value;

/** How an expired balance of a quota detail is carried down. */
@Value
@Builder(toBuilder = true)
public class QTDetailCarryDown {
    QTCarryDownTypeEnum carryDownMethod;
    /** Books the expiry of QT_INVALID. */
    long passDurationAttItem;
    /** Books the expired part of the other methods. */
    long carryDownAttItem;
    /** Books the carried part. */
    long cdDuration;
    QTOverDrawTypeEnum carryType;
    BigDecimal fixValue;
    /** A whole-number percentage. */
    BigDecimal percentValue;
    QTDateConfigTypeEnum carryStartDate;
    QTDateConfigTypeEnum carryEndDate;
    Boolean startDelay;
    QTFloatUnitEnum startFloatUnit;
    @Getter(AccessLevel.NONE)
    int sDelay;
    Boolean endDelay;
    QTFloatUnitEnum endFloatUnit;
    @Getter(AccessLevel.NONE)
    int eDelay;
    QTVestDayEnum vestDay;
    Boolean vDDelay;
    QTFloatUnitEnum vestDayFloatUnit;
    int vestDayDelay;

    public int getsDelay() {
        return sDelay;
    }

    public int geteDelay() {
        return eDelay;
    }
}
