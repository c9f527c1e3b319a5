/*
 * Line-splitting and newline-joining helpers over Kotlin's standard library.
 */
package hydraulic.kotlin.utils.text

fun String.splitToLineSequence(): Sequence<String> = lineSequence()

fun <T> Iterable<T>.joinToLines(transform: (T) -> CharSequence): String = joinToString("\n", transform = transform)
