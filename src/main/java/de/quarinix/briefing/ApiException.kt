package de.quarinix.briefing

/** Einheitlicher Fehlertyp für den Server-Zugriff (die Ursache bleibt sichtbar erhalten). */
class ApiException(message: String, cause: Throwable? = null) : Exception(message, cause)
