package kd.wtc.wtes.business.model;

import java.util.Date;
import java.util.List;

import lombok.AllArgsConstructor;

/** The versions of one configuration. */
@AllArgsConstructor
public class ConfigVersions<V extends ConfigVersion> {

    private final List<V> versions;

    /** The version in force on that date, else null. */
    public V getVersionByDate(Date date) {
        return versions.stream().filter(version -> version.isInForce(date)).findFirst().orElse(null);
    }
}
