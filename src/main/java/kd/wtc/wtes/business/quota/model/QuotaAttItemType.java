/*
 * Kinds of quota item value; nodes are filtered by this kind.
 */
package kd.wtc.wtes.business.quota.model;

public enum QuotaAttItemType {
    STANDARD,
    AVAILABLE,
    OVERDRAW_AVAILABLE,
    OVERDRAWN,
    CARRYDOWN_DURATION,
    CARRYDOWN_EXPIRE
}
