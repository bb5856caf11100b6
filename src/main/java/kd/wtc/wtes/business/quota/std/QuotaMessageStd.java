/*
 * Level and text of the message an exclusion hands back.
 */
package kd.wtc.wtes.business.quota.std;

import kd.wtc.wtes.business.quota.QuotaMsgLevel;
import lombok.Value;

@Value
public class QuotaMessageStd {
    QuotaMsgLevel level;
    String text;
}
