package kd.wtc.wtbs.common.enums;

import java.util.Arrays;
import java.util.Objects;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public enum AttitemUnitEnum {
    DAY("day"),
    HOUR("hour");

    private final String code;

    /** The unit with that code, or null for none. */
    public static AttitemUnitEnum of(String code) {
        return Arrays.stream(values()).filter(unit -> Objects.equals(unit.code, code)).findFirst().orElse(null);
    }
}
