/*
 * Holds the text values of the content, whose string form is the raw text.
 */
package cynelia.com.occasio.io.types.data.individual

import cynelia.com.occasio.io.types.Type

open class BaseText(val value: String) : Type.Any {
    override fun toString() = value
}

class Text(value: String) : BaseText(value)
