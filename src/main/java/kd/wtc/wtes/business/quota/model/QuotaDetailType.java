package kd.wtc.wtes.business.quota.model;

/** Where a quota detail comes from. */
public enum QuotaDetailType {
    CUR_PERIOD_GEN,
    MANUAL_GIVE,
    BO_SETTLEMENT,
    PRE_PERIOD_CARRY_DOWN
}
