package cynelia.com.occasio.update_notifications;

/** Something that depends on values and is told when they change. */
public interface IUpdatables {
    void onUpdate();
}
