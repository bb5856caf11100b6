package kd.wtc.wtes.business.quota.model;

import lombok.AllArgsConstructor;
import lombok.Getter;

/** Where a carried balance vests. */
@Getter
@AllArgsConstructor
public enum VestTypeEnum {
    BUSINESS_AREA("business_area");

    private final String code;
}
