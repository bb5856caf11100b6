package kd.wtc.wtes.business.quota.model;

import java.util.Arrays;
import java.util.Objects;

import lombok.AllArgsConstructor;
import lombok.Getter;

/** The business status of a line detail. */
@Getter
@AllArgsConstructor
public enum QuotaAttItemStatus {
    EFFECT("1");

    private final String code;

    /** The status with that code, or null for none. */
    public static QuotaAttItemStatus of(String code) {
        return Arrays.stream(values()).filter(status -> Objects.equals(status.code, code)).findFirst().orElse(null);
    }
}
