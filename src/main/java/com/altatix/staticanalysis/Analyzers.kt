package com.altatix.staticanalysis

import com.altatix.staticanalysis.opengrep.OpenGrepAnalyzer
import com.altatix.staticanalysis.pattern.PatternAnalyzer
import com.altatix.staticanalysis.secrets.SecretsAnalyzer
import com.altatix.staticanalysis.syntax.SyntaxAnalyzer

/** The built-in analyzers' rules, by which health catalogs name what a weed is made of. */
object Analyzers {
    /** Every rule any built-in analyzer can report. */
    fun catalog(): List<AnalyzerRule> =
        SyntaxAnalyzer.RULES + PatternAnalyzer.RULES.map { it.rule } + SecretsAnalyzer.RULES.map { it.rule } + OpenGrepAnalyzer.catalog()
}
