/*
 * Pairs the Python ecosystem with two probe kinds, one of which is the `pyproject` kind that
 * checks tables in `pyproject.toml`.
 */
package com.altatix.codemap.health.probe.python

import com.altatix.codemap.health.Ecosystem
import com.altatix.codemap.health.probe.LanguagePack
import com.altatix.codemap.health.probe.ProbeKind

/** Python health probes. */
object PythonPack : LanguagePack {
    override val ecosystem: Ecosystem = Ecosystem.PYTHON
    /**
     * These are kind objects, not probes; each kind builds its probe from a spec.
     */
    override val probes: List<ProbeKind> = listOf(PyprojectProbe.Kind, PythonPackagesProbe.Kind)
}
