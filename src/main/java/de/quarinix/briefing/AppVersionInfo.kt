package de.quarinix.briefing

data class AppVersionInfo(
  val minVersionCode: Int,
  val downloadUrl: String,
) {
  /** Installationen älter als [minVersionCode] brauchen ein Update. */
  fun requiresUpdate(installedVersionCode: Int): Boolean = installedVersionCode < minVersionCode
}
