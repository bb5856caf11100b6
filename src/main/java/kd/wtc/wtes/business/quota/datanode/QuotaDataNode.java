package kd.wtc.wtes.business.quota.datanode;

import java.util.Collections;
import java.util.List;

import kd.wtc.wtes.business.quota.std.QuotaDataNodeStd;
import lombok.Getter;

/** A node of the calculation; building it makes its parents non-leaves, since it replaces or adds to them. */
public abstract class QuotaDataNode implements QuotaDataNodeStd {

    @Getter
    private final List<QuotaDataNodeStd> parentDataNodes;
    private boolean leaf = true;

    protected QuotaDataNode(List<QuotaDataNodeStd> parentDataNodes) {
        this.parentDataNodes = parentDataNodes == null ? Collections.emptyList() : parentDataNodes;
        this.parentDataNodes.forEach(parent -> ((QuotaDataNode) parent).leaf = false);
    }

    @Override
    public boolean isLeaf() {
        return leaf;
    }
}
