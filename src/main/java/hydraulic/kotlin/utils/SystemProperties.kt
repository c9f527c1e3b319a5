package hydraulic.kotlin.utils

import kotlin.properties.ReadOnlyProperty

/** A property whose value is the JVM system property named like it, read at each access and parsed as a Long, else [default]. */
fun longSystemProperty(default: Long) = ReadOnlyProperty<Any?, Long> { _, property ->
    System.getProperty(property.name)?.toLongOrNull() ?: default
}
