package datastore

/**
 * Where a build keeps its binary and static files.
 */
sealed class Directory(val source: Source, val path: String) {
    enum class Source { AssetBased }

    class Binary(source: Source, path: String) : Directory(source, path)
    class Statics(source: Source, path: String) : Directory(source, path)
}
