package hydraulic.utils.grabbag

import java.security.MessageDigest

/** Returns the SHA-256 of [text] in lower-case hex. */
fun fingerprint(text: String): String =
    MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }
