package cynelia.com.occasio.api.retrofit;

/** The live data service's calls. None is made by the files here yet. */
public interface LiveDataAPI {
}
