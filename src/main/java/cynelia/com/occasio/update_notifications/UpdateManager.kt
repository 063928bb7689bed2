package cynelia.com.occasio.update_notifications

/**
 * Tells each registered dependent of a change.
 */
class UpdateManager {
    private val updatables = LinkedHashSet<IUpdatables>()

    @Synchronized
    fun add(updatable: IUpdatables) {
        updatables.add(updatable)
    }

    fun notifyUpdatables() = synchronized(this) { updatables.toList() }.forEach { it.onUpdate() }
}
