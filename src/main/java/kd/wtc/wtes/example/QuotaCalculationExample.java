/*
 * Builds by hand the context the quota calculation would fill for one attendance file, runs
 * QTCarryOverAdjustEvaluator on it once and prints what comes back. Constants and dates relative
 * to today feed the item specs, the generation config and the carry-down config. Those in turn
 * feed three current-period nodes, a line detail and the init params. The context holding all of
 * this is the evaluator's only input. The line detail goes in by reference through a LINE
 * variable, so the last print reads it back after the call.
 */
package kd.wtc.wtes.example;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.wtc.wtbs.business.model.CircleRestVo;
import kd.wtc.wtbs.common.enums.AttitemUnitEnum;
import kd.wtc.wtbs.common.util.WTCDateUtils;
import kd.wtc.wtes.business.core.VScope;
import kd.wtc.wtes.business.model.AttFileCabinet;
import kd.wtc.wtes.business.model.AttFileModel;
import kd.wtc.wtes.business.model.AttItemSpec;
import kd.wtc.wtes.business.model.AttItemSpecData;
import kd.wtc.wtes.business.model.ConfigVersions;
import kd.wtc.wtes.business.model.RoundRule;
import kd.wtc.wtes.business.model.RoundRuleData;
import kd.wtc.wtes.business.model.quotacal.detailadjust.QTDetailCarryAdjust;
import kd.wtc.wtes.business.model.quotacal.detailadjust.QTDetailCarryAdjustTable;
import kd.wtc.wtes.business.model.quotacal.detailadjust.QTDetailCarryDown;
import kd.wtc.wtes.business.model.rlqt.QTCalRule;
import kd.wtc.wtes.business.model.rlqt.QTGenCfEntry;
import kd.wtc.wtes.business.model.rlqt.QTGenConfig;
import kd.wtc.wtes.business.model.rlqt.qtenum.QTCarryDownTypeEnum;
import kd.wtc.wtes.business.model.rlqt.qtenum.QTDateConfigTypeEnum;
import kd.wtc.wtes.business.model.rlqt.qtenum.QTFloatUnitEnum;
import kd.wtc.wtes.business.model.rlqt.qtenum.QTOverDrawTypeEnum;
import kd.wtc.wtes.business.quota.datanode.QuotaAttItemValue;
import kd.wtc.wtes.business.quota.datanode.QuotaDataNode;
import kd.wtc.wtes.business.quota.executor.carryover.QTCarryOverAdjustEvaluator;
import kd.wtc.wtes.business.quota.model.QuotaAttItemInstance;
import kd.wtc.wtes.business.quota.model.QuotaAttItemStatus;
import kd.wtc.wtes.business.quota.model.QuotaAttItemType;
import kd.wtc.wtes.business.quota.model.QuotaDetailType;
import kd.wtc.wtes.business.quota.std.QuotaContextStd;
import kd.wtc.wtes.business.quota.std.QuotaDataResultStd;
import kd.wtc.wtp.business.cumulate.trading.model.DetailLogicKey;
import kd.wtc.wtp.business.cumulate.trading.model.QTLineDetail;

/**
 * Plays the quota calculation's part for one attendance file: an available balance of 7.5 days,
 * whose use ended ten days ago, is carried 60% to the next period, rounded to whole days.
 */
public class QuotaCalculationExample {

    /**
     * These ids only have to agree with each other. File, quota type and circle make the line
     * detail's key. DETAIL_ID ties together the nodes, the line detail, the gen entry and the
     * adjustment. ROUND_RULE_ID links the gen entry to the rounding rule.
     */
    private static final long ATT_FILE_BID = 100L;
    private static final long QUOTA_TYPE_ID = 200L;
    private static final long CIRCLE_ID = 300L;
    private static final long DETAIL_ID = 400L;
    private static final long AVAILABLE_ITEM = 501L;
    private static final long STANDARD_ITEM = 502L;
    private static final long OVERDRAW_AVAILABLE_ITEM = 503L;
    /**
     * The carry-down config names EXPIRE_ITEM as carryDownAttItem and CARRY_ITEM as cdDuration.
     * Each of the two also has a spec in ATT_ITEM_SPEC.
     */
    private static final long EXPIRE_ITEM = 504L;
    private static final long CARRY_ITEM = 505L;
    private static final long ROUND_RULE_ID = 600L;
    /**
     * SimpleDateFormat keeps mutable state, so this shared instance is used only from the single
     * thread that runs main.
     */
    private static final SimpleDateFormat DAY = new SimpleDateFormat("yyyy-MM-dd");

    public static void main(String[] args) {
        // Every date is an offset from midnight today, so each run has the same relative layout.
        // Use ended 10 days ago and began one calendar year before that.
        Date today = WTCDateUtils.getDayBegin();
        Date useEnd = WTCDateUtils.addDays(today, -10);
        Date useStart = WTCDateUtils.add(useEnd, Calendar.YEAR, -1);
        // The current cycle is also the first entry of circleRestVoList, and the equality is by
        // value, so indexOf finds it there. The next cycle, which starts the day after use ends,
        // is the entry after it.
        CircleRestVo current = new CircleRestVo(CIRCLE_ID, 1, useStart);
        CircleRestVo next = new CircleRestVo(CIRCLE_ID, 2, WTCDateUtils.addDays(useEnd, 1));

        // Five specs, one per item id, all in days, in force from useStart with a null end.
        // getByBidAndDate finds each of them for any date from useStart on. items.get(0) to get(2)
        // are the items of the three nodes, in list order.
        List<AttItemSpec> items = Arrays.asList(AVAILABLE_ITEM, STANDARD_ITEM, OVERDRAW_AVAILABLE_ITEM, EXPIRE_ITEM, CARRY_ITEM)
                .stream().map(bid -> new AttItemSpec(bid, AttitemUnitEnum.DAY.getCode(), useStart, null))
                .collect(Collectors.toList());
        // One open-ended version whose single entry links DETAIL_ID to ROUND_RULE_ID.
        // getVersionByDate returns it for any date on or after useStart and null for any date
        // before.
        QTGenConfig genConfig = new QTGenConfig(useStart, null, Collections.singletonList(new QTGenCfEntry(DETAIL_ID, ROUND_RULE_ID)));
        QTCalRule calRule = new QTCalRule(new ConfigVersions<>(Collections.singletonList(genConfig)));

        // Carries 60 percent to the next period, booking the expired part on EXPIRE_ITEM and the
        // carried part on CARRY_ITEM. Both carried dates are taken from the instance's end date,
        // and the end is delayed by 30 natural days. Fields left out of the builder stay null or
        // 0, such as startDelay, sDelay and vestDay.
        QTDetailCarryDown carryDown = QTDetailCarryDown.builder()
                .carryDownMethod(QTCarryDownTypeEnum.QT_TO_NEXT)
                .carryDownAttItem(EXPIRE_ITEM).cdDuration(CARRY_ITEM)
                .carryType(QTOverDrawTypeEnum.OVER_PERCENT).percentValue(new BigDecimal(60))
                .carryStartDate(QTDateConfigTypeEnum.QT_DATE_END).carryEndDate(QTDateConfigTypeEnum.QT_DATE_END)
                .endDelay(true).endFloatUnit(QTFloatUnitEnum.NATURAL_DAY).eDelay(30)
                .build();

        // The line detail has status EFFECT, 7.5 usable to match the AVAILABLE node, and 2 that
        // can be overdrawn to match the OVERDRAW_AVAILABLE node. Its other BigDecimal and Date
        // fields start null.
        QTLineDetail lineDetail = new QTLineDetail();
        lineDetail.setBid(DETAIL_ID);
        lineDetail.setBusstatus(QuotaAttItemStatus.EFFECT.getCode());
        lineDetail.setUsableValue(new BigDecimal("7.5"));
        lineDetail.setCanBeOdValue(new BigDecimal(2));

        QuotaContextStd context = new QuotaContextStd();
        context.setQuotaTypeId(QUOTA_TYPE_ID);
        context.setCircleRestVo(current);
        context.setChainDate(today);
        // Three nodes of the same detail and period: 7.5 available, 10 standard and 2 overdraw
        // available. None of them has parents, so all three stay leaves.
        context.setAllDataNodes(Arrays.asList(
                node(items.get(0), "7.5", QuotaAttItemType.AVAILABLE, useStart, useEnd, calRule),
                node(items.get(1), "10", QuotaAttItemType.STANDARD, useStart, useEnd, calRule),
                node(items.get(2), "2", QuotaAttItemType.OVERDRAW_AVAILABLE, useStart, useEnd, calRule)));
        // The key is built from file, quota type, circle and current index, which gives
        // "100_200_300_1" here. A lookup finds the line details only through these same four
        // values.
        context.putVariable(DetailLogicKey.getIndexKey(ATT_FILE_BID, QUOTA_TYPE_ID, CIRCLE_ID, current.getIndex()),
                VScope.LINE, Collections.singletonList(lineDetail));
        context.putVariable("circleRestVoList", VScope.LINE, Arrays.asList(current, next));
        // A null departure date means the person stays. getInitParamMust fails for any of these
        // four keys that is left out.
        context.putInitParam("ATT_FILE", new AttFileCabinet(new AttFileModel(ATT_FILE_BID, "EMP-0001", null)));
        context.putInitParam("ATT_ITEM_SPEC", new AttItemSpecData(items));
        context.putInitParam("QT_DETAIL_CARRY_AJ", new QTDetailCarryAdjustTable(Collections.singletonMap(ATT_FILE_BID,
                Collections.singletonList(new QTDetailCarryAdjust(700L, DETAIL_ID, carryDown)))));
        // Rule 600 keeps 0 decimals and rounds half up, so roundValue turns 4.5, which is 60
        // percent of 7.5, into 5, and turns 7.5 into 8.
        context.putInitParam("ROUND_RULE", new RoundRuleData(Collections.singletonMap(ROUND_RULE_ID, new RoundRule(0, RoundingMode.HALF_UP))));

        QuotaDataResultStd result = new QTCarryOverAdjustEvaluator().doEvaluate(context);

        // getMessage is null on success, so it is read only on the exclusion branch. An
        // exclusion's node list is empty, so the loop below then prints nothing.
        System.out.println(result.isSuccess() ? "success" : "exclusion: " + result.getMessage().getLevel() + " " + result.getMessage().getText());
        for (QuotaDataNode node : result.getDataNodes()) {
            // The cast holds only while every node handed back is a QuotaAttItemValue.
            // stripTrailingZeros followed by toPlainString prints 5.00 as 5, and prints 10, which
            // it stores as 1E+1, as 10.
            QuotaAttItemInstance instance = ((QuotaAttItemValue) node).getAttItemInstance();
            System.out.printf("%-18s item %d value %s use %s..%s period %d%n", instance.getQuotaAttItemType(),
                    instance.getAttItemSpec().getBid(), instance.getItemValue().stripTrailingZeros().toPlainString(),
                    format(instance.getUseStartDate()), format(instance.getUseEndDate()), instance.getPeriodNum());
        }
        // Unset values print as null and unset dates as "-". cdCanBeOdValue is printed beside
        // canBeOdValue under the label "was".
        System.out.printf("line detail: carried %s (%s..%s), past %s, usable %s, can be overdrawn %s (was %s)%n",
                lineDetail.getCarryDownedValue(), format(lineDetail.getCarryDownedStart()), format(lineDetail.getCarryDownedend()),
                lineDetail.getPastValue(), lineDetail.getUsableValue(), lineDetail.getCanBeOdValue(), lineDetail.getCdCanBeOdValue());
    }

    /**
     * Every node is for DETAIL_ID in period 1 of CIRCLE_ID, from current-period generation. Its
     * use dates and its original end are the given range, and periodAttribtion is useStart. Only
     * the item, the value and the type vary.
     */
    private static QuotaAttItemValue node(AttItemSpec item, String value, QuotaAttItemType type, Date useStart, Date useEnd,
                                          QTCalRule calRule) {
        QuotaAttItemInstance instance = new QuotaAttItemInstance(DETAIL_ID, item, new BigDecimal(value), AttitemUnitEnum.DAY,
                type, QuotaDetailType.CUR_PERIOD_GEN, QUOTA_TYPE_ID, CIRCLE_ID, 1, useStart);
        instance.setUseStartDate(useStart);
        instance.setUseEndDate(useEnd);
        instance.setOrgEndDay(useEnd);
        // No parents are given, so the builder passes null, which the node base treats as an empty
        // list.
        return QuotaAttItemValue.builder().attItemInstance(instance).matchedRule(calRule).build();
    }

    /**
     * A null date prints as "-" instead of failing inside format.
     */
    private static String format(Date date) {
        return date == null ? "-" : DAY.format(date);
    }
}
