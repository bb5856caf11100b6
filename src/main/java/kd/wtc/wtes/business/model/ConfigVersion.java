package kd.wtc.wtes.business.model;

import java.util.Date;

/** A version of a configuration, in force from bsed to bsled, both included; a null bsled never ends. */
public interface ConfigVersion {

    Date getBsed();

    Date getBsled();

    default boolean isInForce(Date date) {
        return !date.before(getBsed()) && (getBsled() == null || !date.after(getBsled()));
    }
}
