package com.altatix.codemap.overview.build

import com.altatix.client.response.OverviewTech
import com.altatix.codemap.overview.TechCatalog

/** Orders by the role's position in the role catalog. */
internal class StackReaderStackInlinedCompareByClosure : Comparator<OverviewTech> {
    /**
     * List.indexOf gives -1 for a role missing from ROLES, so such techs sort before every
     * catalogued role.
     */
    override fun compare(a: OverviewTech, b: OverviewTech): Int =
        compareValues(TechCatalog.ROLES.indexOf(a.role), TechCatalog.ROLES.indexOf(b.role))
}
