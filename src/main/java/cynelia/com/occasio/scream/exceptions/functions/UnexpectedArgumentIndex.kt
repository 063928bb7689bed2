/*
 * An unchecked error that names an argument index with no argument.
 */
package cynelia.com.occasio.scream.exceptions.functions

class UnexpectedArgumentIndex(index: Int) : RuntimeException("No argument at index $index")
