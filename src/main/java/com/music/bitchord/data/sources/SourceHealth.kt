package com.music.bitchord.data.sources

/** What a provider found out when asked "are you there and are your credentials good?". */
sealed interface SourceHealth {
  /**
   * Only Ok counts as healthy; Rejected and Unreachable both read false.
   */
  val isOk: Boolean get() = this is Ok

  data class Ok(val detail: String? = null) : SourceHealth
  /** Reachable but refused us. */
  data class Rejected(val reason: String) : SourceHealth
  /** Couldn't reach it at all. */
  data class Unreachable(val reason: String) : SourceHealth
}
