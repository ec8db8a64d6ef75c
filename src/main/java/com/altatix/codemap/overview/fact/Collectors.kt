package com.altatix.codemap.overview.fact

/**
 * Runs collectors so that each one runs after the collectors whose facts it needs.
 *
 * Two collectors may not provide the same fact, and collectors may not need each
 * other in a circle; either is refused when this is built.
 */
class Collectors(private val collectors: List<Collector<*>>) {

    /**
     * The order is worked out when this is built, so a duplicate fact or a circle throws from the
     * constructor.
     */
    private val ordered = order()

    /**
     * Runs them all over the same folder, each one able to read what ran before it.
     *
     * @return what they found, and how many milliseconds each took.
     */
    fun run(folder: OpenFolder, given: Facts = Facts.NONE): Collected {
        // A collector whose key is already in given replaces the given value.
        var facts = given
        val millis = mutableMapOf<String, Long>()
        for (collector in ordered) {
            val began = System.nanoTime()
            facts = facts.add(collector, folder)
            // The division truncates, so a run of 1.9 ms is recorded as 1.
            millis[collector.provides.id] = (System.nanoTime() - began) / 1_000_000
        }
        return Collected(facts, millis)
    }

    /** The ids of the facts provided, in the order the collectors run. */
    val provided: List<String>
        get() = ordered.map { it.provides.id }

    /** Adds what [collector] finds to these facts, under its key. */
    private fun <T : Any> Facts.add(collector: Collector<T>, folder: OpenFolder): Facts =
        with(collector.provides, collector.collect(folder, this))

    /**
     * Puts each collector after the ones it needs. A need that no collector
     * provides is passed over.
     */
    private fun order(): List<Collector<*>> {
        // Each fact's collector, by key.
        val byKey = HashMap<FactKey<*>, Collector<*>>()
        for (collector in collectors) {
            val taken = byKey.put(collector.provides, collector)
            if (taken != null) {
                throw IllegalArgumentException(
                    "Two collectors provide \"${collector.provides.id}\": " +
                        "${taken::class.simpleName} and ${collector::class.simpleName}.",
                )
            }
        }

        val out = ArrayList<Collector<*>>()
        val done = HashSet<FactKey<*>>()
        // The current chain is kept in order so the error can show the circle, for example "a → b
        // → a".
        val visiting = ArrayList<FactKey<*>>()

        fun visit(collector: Collector<*>) {
            if (collector.provides in done) return
            if (collector.provides in visiting) {
                throw IllegalArgumentException(
                    "Collectors need each other in a circle: " +
                        (visiting + collector.provides).joinToString(" → ") { it.id } + ".",
                )
            }
            visiting += collector.provides
            for (key in collector.needs) {
                // A need with no collector is only found at run time, by get(), unless given
                // supplies it.
                byKey[key]?.let(::visit)
            }
            visiting.removeAt(visiting.lastIndex)
            done += collector.provides
            out += collector
        }

        // Collectors keep their list order except where a need pulls another one earlier.
        collectors.forEach(::visit)
        return out
    }
}
