package com.altatix.codemap.fileview.config

import com.altatix.client.fileview.ConfigKey
import com.altatix.codemap.overview.parse.Placeholder

/**
 * A kind of configuration the view lists the keys of and reads code for.
 * Everything here is by FILE SHAPE, never by framework:
 * `app.stripe.key` written in any env file, or `spring.kafka.topic` in any
 * application file of any stack, is read as the key it is.
 */
interface ConfigFamily {
  /** The label a config key carries: env or application. */
  val kind: String

  /** Whether this family reads a config file at `path`, by file NAME ALONE. */
  fun holds(path: String): Boolean

  /** The keys a config file defines, each with the line it stands at -- or
   * null for a file too broken to name them by. */
  fun keys(path: String, text: String): List<ConfigKey>?

  /** A check whether a line counts as a use of the key `name`. */
  fun readBy(name: String): (String) -> Boolean

  /** The placeholders of a config file's text. Empty for the families
   * that have none. */
  fun variables(text: String): List<Placeholder>

  /**
   * Env is checked first. Any path it rejects falls to ApplicationFamily, even one
   * ApplicationFamily.holds would not claim: `auth.env` is env, `notes.txt` is application.
   */
  companion object {
    /** The family a config file reads as. Every file that is not an
     * env file reads as an application file. */
    fun of(path: String): ConfigFamily =
      if (EnvFamily.holds(path)) EnvFamily else ApplicationFamily
  }
}
