package datastore

/**
 * Holds the content loaded at startup.
 */
class DataStore private constructor() {
    lateinit var content: Content
        private set

    fun load(json: String) {
        content = Content.parse(json)
    }

    companion object {
        @JvmStatic
        val instance = DataStore()
    }
}
