// Stand-in for Media3's ParserException: loaded data that is not in the expected format.
package androidx.media3.common

import java.io.IOException

class ParserException(message: String) : IOException(message)
