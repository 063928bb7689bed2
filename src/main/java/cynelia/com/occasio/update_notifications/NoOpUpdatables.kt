package cynelia.com.occasio.update_notifications

/** For readers that need no updates. */
object NoOpUpdatables : IUpdatables {
    override fun onUpdate() {}
}
