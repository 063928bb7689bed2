package cynelia.com.occasio.api.retrofit;

/** Downloads made with an installation's token. None is made by the files here yet. */
public interface OccasioInstalledDownloaderAPI {
}
