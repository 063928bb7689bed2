package cynelia.com.occasio.api.retrofit;

/** Version 2 calls made with an installation's token. None is made by the files here yet. */
public interface OccasioInstalledAPIV2 {
}
