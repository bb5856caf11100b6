package kd.wtc.wtes.business.quota.util;

import java.math.BigDecimal;
import java.util.Date;

import kd.wtc.wtes.business.model.AttFileCabinet;
import kd.wtc.wtes.business.model.AttFileModel;
import kd.wtc.wtes.business.model.RoundRule;
import kd.wtc.wtes.business.model.RoundRuleData;
import kd.wtc.wtes.business.model.rlqt.qtenum.QTUnitEnum;
import kd.wtc.wtes.business.quota.std.QuotaContextStd;

public class QuotaContextUtil {

    /** The preset item that a quota in days defaults to. */
    public static final long QT_DEFAULT_DAY_ITEM = 1010L;
    /** The preset item that a quota in hours defaults to. */
    public static final long QT_DEFAULT_HOUR_ITEM = 1020L;

    private QuotaContextUtil() {
    }

    /** The attendance file handed in as init param ATT_FILE. */
    public static AttFileModel getAttFileModle(QuotaContextStd context) {
        return context.getInitParamMust("ATT_FILE", AttFileCabinet.class).getAttFile();
    }

    /** The file's departure date, null while the person stays. */
    public static Date getDepartDate(QuotaContextStd context) {
        return getAttFileModle(context).getDepartDate();
    }

    public static long getQTDefaultItem(QTUnitEnum unit) {
        return unit == QTUnitEnum.DAY ? QT_DEFAULT_DAY_ITEM : QT_DEFAULT_HOUR_ITEM;
    }

    /** The value rounded by the rule of that id from init param ROUND_RULE; id 0 leaves it unchanged. */
    public static BigDecimal roundValue(QuotaContextStd context, long roundRuleId, BigDecimal value) {
        if (roundRuleId == 0L) {
            return value;
        }
        RoundRule rule = context.getInitParamMust("ROUND_RULE", RoundRuleData.class).getById(roundRuleId);
        return value.setScale(rule.getScale(), rule.getRoundingMode());
    }
}
