/*
 * A record of named values, where any value may be null.
 */
package cynelia.com.occasio.io.types.any

import cynelia.com.occasio.io.types.Type

class Struct(val fields: Map<String, Type.Any?>) : Type.Any
