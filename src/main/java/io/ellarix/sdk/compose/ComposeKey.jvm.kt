/*
 * Reads a whole file's bytes on the JVM; any exception, such as a missing file, is logged and
 * yields null.
 */
package io.ellarix.sdk.compose

import io.ellarix.annotation.EllarixInternalApi
import io.ellarix.sdk.EllarixCore
import java.io.File

@EllarixInternalApi
internal fun EllarixCore.composeFileReadBytes(filePath: String) : ByteArray? {
    return try {
        File(filePath).readBytes()
    }
    catch (e: Exception) {
        logger.e("composeFileReadBytes error - $e")
        null
    }
}
