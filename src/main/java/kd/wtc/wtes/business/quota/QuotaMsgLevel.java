/*
 * Severity of the message an exclusion hands back.
 */
package kd.wtc.wtes.business.quota;

public enum QuotaMsgLevel {
    WARNING,
    ERROR
}
