/*
 * Drives QTCarryOverAdjustEvaluator through CarryOverFixture. Each test sets a carry-down
 * configuration, seeds quota balance nodes and line-detail values, runs the evaluation, and checks
 * both the result nodes and the line-detail fields the evaluation writes back. The cases cover
 * expiring the whole balance, carrying to the next period by percentage or fixed amount, carrying
 * to the business area net of overdrafts, and the dates on which carry-over applies. They also
 * cover the warning and error results for missing input or bad configuration. The shared
 * configurations are built once as constants and varied per test through toBuilder.
 */
package kd.wtc.wtes.business.quota.executor.carryover;

import static kd.wtc.wtes.business.quota.executor.carryover.CarryOverFixture.node;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;

import kd.wtc.wtbs.common.enums.AttitemUnitEnum;
import kd.wtc.wtbs.common.util.WTCDateUtils;
import kd.wtc.wtes.business.model.AttItemSpec;
import kd.wtc.wtes.business.model.quotacal.detailadjust.QTDetailCarryDown;
import kd.wtc.wtes.business.model.rlqt.qtenum.QTCarryDownTypeEnum;
import kd.wtc.wtes.business.model.rlqt.qtenum.QTDateConfigTypeEnum;
import kd.wtc.wtes.business.model.rlqt.qtenum.QTFloatUnitEnum;
import kd.wtc.wtes.business.model.rlqt.qtenum.QTOverDrawTypeEnum;
import kd.wtc.wtes.business.model.rlqt.qtenum.QTVestDayEnum;
import kd.wtc.wtes.business.quota.QuotaMsgLevel;
import kd.wtc.wtes.business.quota.datanode.QuotaAttItemValue;
import kd.wtc.wtes.business.quota.model.QuotaAttItemInstance;
import kd.wtc.wtes.business.quota.model.QuotaAttItemType;
import kd.wtc.wtes.business.quota.model.VestTypeEnum;
import kd.wtc.wtes.business.quota.std.QuotaDataResultStd;

class QTCarryOverAdjustEvaluatorTest {

    /**
     * Voids the whole balance and books it under PASS_ITEM, so no carry target, window or vest day
     * is configured.
     */
    private static final QTDetailCarryDown EXPIRE = QTDetailCarryDown.builder()
            .carryDownMethod(QTCarryDownTypeEnum.QT_INVALID).passDurationAttItem(CarryOverFixture.PASS_ITEM).build();

    /** To the next period, from the use end to 30 natural days later. */
    private static final QTDetailCarryDown TO_NEXT = QTDetailCarryDown.builder()
            .carryDownMethod(QTCarryDownTypeEnum.QT_TO_NEXT)
            .carryDownAttItem(CarryOverFixture.EXPIRE_ITEM).cdDuration(CarryOverFixture.CARRY_ITEM)
            .carryStartDate(QTDateConfigTypeEnum.QT_DATE_END).carryEndDate(QTDateConfigTypeEnum.QT_DATE_END)
            .endDelay(true).endFloatUnit(QTFloatUnitEnum.NATURAL_DAY).eDelay(30)
            .build();

    /**
     * Built from TO_NEXT, so it keeps the 30-day window and the carry items and only adds the
     * percentage rule.
     */
    private static final QTDetailCarryDown SIXTY_PERCENT = TO_NEXT.toBuilder()
            .carryType(QTOverDrawTypeEnum.OVER_PERCENT).percentValue(new BigDecimal(60)).build();

    @Test
    void expiresTheWholeBalance() {
        CarryOverFixture fixture = new CarryOverFixture();
        fixture.carryDown = EXPIRE;
        QuotaAttItemValue available = fixture.add(QuotaAttItemType.AVAILABLE, "8");
        QuotaAttItemValue canBeOd = fixture.add(QuotaAttItemType.OVERDRAW_AVAILABLE, "2");
        // The line detail's can-be-overdrawn value is seeded alongside the node so the test can
        // see it moved into the carried-down overdraw field and reset to zero.
        fixture.lineDetail.setCanBeOdValue(new BigDecimal(2));

        QuotaDataResultStd result = fixture.evaluate();

        assertTrue(result.isSuccess());
        QuotaAttItemInstance expire = node(result, QuotaAttItemType.CARRYDOWN_EXPIRE).getAttItemInstance();
        assertValue("8", expire.getItemValue());
        assertEquals(CarryOverFixture.PASS_ITEM, expire.getAttItemSpec().getBid());
        assertEquals(1, expire.getPeriodNum());
        // The balance is not cleared in place: a new zero AVAILABLE node is produced with the
        // original as its only parent, which is why the original stops being a leaf.
        QuotaAttItemValue zero = node(result, QuotaAttItemType.AVAILABLE);
        assertValue("0", zero.getAttItemInstance().getItemValue());
        assertEquals(Collections.singletonList(available), zero.getParentDataNodes());
        assertFalse(available.isLeaf());
        QuotaAttItemValue zeroCanBeOd = node(result, QuotaAttItemType.OVERDRAW_AVAILABLE);
        assertValue("0", zeroCanBeOd.getAttItemInstance().getItemValue());
        assertEquals(Collections.singletonList(canBeOd), zeroCanBeOd.getParentDataNodes());
        // The 2 from the overdraw node goes to the carried-down overdraw field, while the past
        // value takes only the 8 from the available balance.
        assertValue("2", fixture.lineDetail.getCdCanBeOdValue());
        assertValue("0", fixture.lineDetail.getCanBeOdValue());
        assertValue("8", fixture.lineDetail.getPastValue());
        assertValue("0", fixture.lineDetail.getUsableValue());
    }

    @Test
    void carriesARoundedPercentageToTheNextPeriod() {
        CarryOverFixture fixture = new CarryOverFixture();
        fixture.carryDown = SIXTY_PERCENT;
        fixture.add(QuotaAttItemType.AVAILABLE, "7.5");

        QuotaDataResultStd result = fixture.evaluate();

        QuotaAttItemInstance carry = node(result, QuotaAttItemType.CARRYDOWN_DURATION).getAttItemInstance();
        // From a 7.5 balance at 60 percent, the expected carry is 5 and the expected expiry is 3,
        // so both parts come out as whole numbers. The carry lands in period 2 and the expired
        // part stays in period 1.
        assertValue("5", carry.getItemValue());
        assertEquals(CarryOverFixture.CARRY_ITEM, carry.getAttItemSpec().getBid());
        assertEquals(2, carry.getPeriodNum());
        // Both the start and end configs use the use end, so the window runs from the use end to
        // 30 natural days after it.
        assertEquals(fixture.useEnd, carry.getUseStartDate());
        assertEquals(WTCDateUtils.addDays(fixture.useEnd, 30), carry.getUseEndDate());
        QuotaAttItemInstance expire = node(result, QuotaAttItemType.CARRYDOWN_EXPIRE).getAttItemInstance();
        assertValue("3", expire.getItemValue());
        assertEquals(1, expire.getPeriodNum());
        assertValue("5", fixture.lineDetail.getCarryDownedValue());
        assertEquals(carry.getUseEndDate(), fixture.lineDetail.getCarryDownedend());
        assertValue("3", fixture.lineDetail.getPastValue());
        assertValue("0", fixture.lineDetail.getUsableValue());
    }

    @Test
    void carriesToTheBusinessAreaNetOfOverdrafts() {
        CarryOverFixture fixture = new CarryOverFixture();
        fixture.carryDown = QTDetailCarryDown.builder()
                .carryDownMethod(QTCarryDownTypeEnum.QT_TO_BUSINESS).cdDuration(CarryOverFixture.CARRY_ITEM)
                .vestDay(QTVestDayEnum.QT_NEXT_GENG_STARTDAY)
                .vDDelay(true).vestDayFloatUnit(QTFloatUnitEnum.NATURAL_DAY).vestDayDelay(5)
                .build();
        // The use end sits ten days back with an 18:00 time of day, and the carried window's start
        // must keep that time exactly.
        fixture.useEnd = new Date(WTCDateUtils.addDays(fixture.today, -10).getTime() + 18 * 3600 * 1000L);
        QuotaAttItemValue available = fixture.add(QuotaAttItemType.AVAILABLE, "5");
        QuotaAttItemValue overdrawn = fixture.add(QuotaAttItemType.OVERDRAWN, "2");
        fixture.lineDetail.setUseOdValue(new BigDecimal(2));

        QuotaDataResultStd result = fixture.evaluate();

        QuotaAttItemValue carry = node(result, QuotaAttItemType.CARRYDOWN_DURATION);
        QuotaAttItemInstance instance = carry.getAttItemInstance();
        // 5 available less 2 overdrawn leaves 3 carried. The carry node lists both inputs as
        // parents, and a zero OVERDRAWN node replaces the overdraft.
        assertValue("3", instance.getItemValue());
        assertEquals(1, instance.getPeriodNum());
        assertEquals(fixture.useEnd, instance.getUseStartDate());
        assertEquals(WTCDateUtils.addDays(fixture.useEnd, 5), instance.getUseEndDate());
        // The vest day is asserted as the start of a day, unlike the use dates, which keep their
        // time.
        assertEquals(Date.from(LocalDate.now().minusDays(5).atStartOfDay(ZoneId.systemDefault()).toInstant()), instance.getVestDay());
        assertEquals(VestTypeEnum.BUSINESS_AREA.getCode(), instance.getVestType());
        assertEquals(Arrays.asList(available, overdrawn), carry.getParentDataNodes());
        QuotaAttItemValue zeroOverdrawn = node(result, QuotaAttItemType.OVERDRAWN);
        assertValue("0", zeroOverdrawn.getAttItemInstance().getItemValue());
        assertEquals(Collections.singletonList(overdrawn), zeroOverdrawn.getParentDataNodes());
        assertValue("3", fixture.lineDetail.getCarryDownedValue());
        assertEquals(VestTypeEnum.BUSINESS_AREA.getCode(), fixture.lineDetail.getVestType());
        assertValue("0", fixture.lineDetail.getUseOdValue());
    }

    @Test
    void capsAFixedAmountAtTheBalance() {
        // A fixed amount is capped at the balance: 8 available gives 5 carried and 3 expired,
        // while 3 available gives all 3 carried and nothing expired.
        QTDetailCarryDown fix5 = TO_NEXT.toBuilder().carryType(QTOverDrawTypeEnum.OVER_FIX).fixValue(new BigDecimal(5)).build();
        QuotaDataResultStd overFix = evaluate(fix5, fixture -> fixture.add(QuotaAttItemType.AVAILABLE, "8"));
        assertValue("5", node(overFix, QuotaAttItemType.CARRYDOWN_DURATION).getAttItemInstance().getItemValue());
        assertValue("3", node(overFix, QuotaAttItemType.CARRYDOWN_EXPIRE).getAttItemInstance().getItemValue());

        QuotaDataResultStd underFix = evaluate(fix5, fixture -> fixture.add(QuotaAttItemType.AVAILABLE, "3"));
        assertValue("3", node(underFix, QuotaAttItemType.CARRYDOWN_DURATION).getAttItemInstance().getItemValue());
        assertValue("0", node(underFix, QuotaAttItemType.CARRYDOWN_EXPIRE).getAttItemInstance().getItemValue());
    }

    @Test
    void carriesFromTheDayAfterTheUseEndOrTheDeparture() {
        QuotaDataResultStd endedYesterday = evaluate(EXPIRE, fixture -> {
            fixture.useEnd = WTCDateUtils.addDays(fixture.today, -1);
            fixture.add(QuotaAttItemType.AVAILABLE, "8");
        });
        // With the use end yesterday, carry-over runs and gives exactly two nodes: the expired
        // amount and the zeroed balance.
        assertEquals(2, endedYesterday.getDataNodes().size());

        QuotaDataResultStd endsToday = evaluate(EXPIRE, fixture -> {
            fixture.useEnd = fixture.today;
            fixture.add(QuotaAttItemType.AVAILABLE, "8");
        });
        // A use end of today still counts as a success but produces nothing, because carry-over
        // only starts from the day after.
        assertTrue(endsToday.isSuccess());
        assertTrue(endsToday.getDataNodes().isEmpty());

        QuotaDataResultStd departedOnTheUseEnd = evaluate(EXPIRE, fixture -> {
            fixture.useEnd = WTCDateUtils.addDays(fixture.today, -5);
            fixture.departDate = fixture.useEnd;
            fixture.add(QuotaAttItemType.AVAILABLE, "8");
        });
        // A departure on the use end date also yields no nodes, even though that date is five days
        // past.
        assertTrue(departedOnTheUseEnd.getDataNodes().isEmpty());
    }

    @Test
    void excludesAFileWithNothingToCarry() {
        // A null detail with an empty node list gives a warning rather than an exception, and
        // every warning here also marks the result as unsuccessful.
        assertWarning("QTCarryOverAdjustEvaluator not found dataNodes",
                new QTCarryOverAdjustEvaluator().doEvaluate(null, Collections.emptyList()));

        // A STANDARD node alone does not count as an available balance.
        assertWarning("QTCarryOverAdjustEvaluator not found available AttItemInstance",
                evaluate(EXPIRE, fixture -> fixture.add(QuotaAttItemType.STANDARD, "8")));

        assertWarning("QTCarryOverAdjustEvaluator not match QTDetailCarryAdjust", evaluate(EXPIRE, fixture -> {
            // An adjusted detail id that matches no carry adjustment is skipped with a warning.
            fixture.adjustedDetailId = 999L;
            fixture.add(QuotaAttItemType.AVAILABLE, "8");
        }));
    }

    @Test
    void stopsWithAnErrorOnABadConfiguration() {
        // A two-month start delay puts the window start after its 30-day end. This fails with an
        // error whose text begins with the file number and produces no nodes.
        QTDetailCarryDown startAfterEnd = SIXTY_PERCENT.toBuilder()
                .startDelay(true).startFloatUnit(QTFloatUnitEnum.NATURAL_MONTH).sDelay(2).build();
        QuotaDataResultStd result = evaluate(startAfterEnd, fixture -> fixture.add(QuotaAttItemType.AVAILABLE, "8"));
        assertEquals(QuotaMsgLevel.ERROR, result.getMessage().getLevel());
        assertTrue(result.getMessage().getText().startsWith(CarryOverFixture.FILE_NUMBER), result.getMessage().getText());
        assertTrue(result.getDataNodes().isEmpty());

        assertError("没有匹配的定额类型的规则。", evaluate(EXPIRE, fixture -> {
            // The pass-duration item's only version ended before the chain date.
            fixture.items.set(1, new AttItemSpec(CarryOverFixture.PASS_ITEM, AttitemUnitEnum.DAY.getCode(), fixture.useStart, WTCDateUtils.addDays(fixture.today, -1)));
            fixture.add(QuotaAttItemType.AVAILABLE, "8");
        }));

        // A null carry-down config is an error, not a warning like the missing-input cases above.
        assertError("没有配置定额明细结转调整。", evaluate(null, fixture -> fixture.add(QuotaAttItemType.AVAILABLE, "8")));
    }

    @Test
    void carriesNothingOnTheLastCycleOrANegativeUsableValue() {
        QuotaDataResultStd onLastCycle = evaluate(SIXTY_PERCENT, fixture -> {
            // With only the current cycle listed there is no next period, so a to-next carry
            // succeeds with no nodes.
            fixture.cycles = Collections.singletonList(fixture.current);
            fixture.add(QuotaAttItemType.AVAILABLE, "8");
        });
        assertTrue(onLastCycle.isSuccess());
        assertTrue(onLastCycle.getDataNodes().isEmpty());

        CarryOverFixture negative = new CarryOverFixture();
        negative.carryDown = SIXTY_PERCENT;
        negative.add(QuotaAttItemType.AVAILABLE, "8");
        // A negative usable value on the line detail stops carry-over and is left as it was.
        negative.lineDetail.setUsableValue(new BigDecimal(-1));
        assertTrue(negative.evaluate().getDataNodes().isEmpty());
        assertValue("-1", negative.lineDetail.getUsableValue());
    }

    /**
     * Builds a fresh fixture on each call so the cases inside one test share no state. The setUp
     * step runs after carryDown is assigned and before evaluate.
     */
    private static QuotaDataResultStd evaluate(QTDetailCarryDown carryDown, Consumer<CarryOverFixture> setUp) {
        CarryOverFixture fixture = new CarryOverFixture();
        fixture.carryDown = carryDown;
        setUp.accept(fixture);
        return fixture.evaluate();
    }

    private static void assertValue(String expected, BigDecimal actual) {
        // Compares by plain text after stripping trailing zeros, so 8.00 matches "8" regardless of
        // scale.
        assertEquals(expected, actual.stripTrailingZeros().toPlainString());
    }

    /**
     * Checks both the level and the exact text, so any change to the message wording fails these
     * tests.
     */
    private static void assertWarning(String expected, QuotaDataResultStd result) {
        assertFalse(result.isSuccess());
        assertEquals(QuotaMsgLevel.WARNING, result.getMessage().getLevel());
        assertEquals(expected, result.getMessage().getText());
    }

    private static void assertError(String expected, QuotaDataResultStd result) {
        assertFalse(result.isSuccess());
        assertEquals(QuotaMsgLevel.ERROR, result.getMessage().getLevel());
        assertEquals(expected, result.getMessage().getText());
    }
}
