package cynelia.com.occasio.storyboard

/**
 * One interface of the content, by its name.
 */
data class StoryboardInterface(val name: String, val title: String)
