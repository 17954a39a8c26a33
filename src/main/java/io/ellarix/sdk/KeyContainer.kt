package io.ellarix.sdk

/** The content of an ellarix.key file: the version on its first line, the API key on its second. */
public class KeyContainer(private val content: String) {
    /** The (version, apiKey) pair; any other content fails. */
    public fun open(): Result<Pair<String, String>> {
        // trimEnd drops the final newline and the per-line trim removes \r, so "1.0\r\nkey\n"
        // opens as ("1.0", "key").
        val lines = content.trimEnd().lines().map { it.trim() }
        return if (lines.size == 2 && lines.none { it.isEmpty() }) {
            Result.success(lines[0] to lines[1])
        } else {
            Result.failure(IllegalArgumentException("a key file holds a version line and an API key line"))
        }
    }
}
