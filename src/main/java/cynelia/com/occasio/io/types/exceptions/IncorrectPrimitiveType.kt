/*
 * Thrown when a stored primitive is not of the type asked for.
 */
package cynelia.com.occasio.io.types.exceptions

class IncorrectPrimitiveType : Exception("The primitive is not of the expected type")
