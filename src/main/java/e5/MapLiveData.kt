package e5

import com.pelvirel.maplayr.context.MapViewContext
import java.util.concurrent.CopyOnWriteArrayList

/**
 * A value of the map that can be observed; its current value is read without a type.
 */
abstract class MapLiveData {
    abstract val value: Any?
}

/**
 * A map value of a known type. Observers hear each new value.
 */
open class TypedMapLiveData<T>(initial: T) : MapLiveData() {
    private val observers = CopyOnWriteArrayList<(T) -> Unit>()

    override var value: T = initial
        set(newValue) {
            field = newValue
            observers.forEach { it(newValue) }
        }

    /** Observes for as long as the host keeps the observation. */
    fun observe(host: MapViewHost, observer: (T) -> Unit): ObservationHandle =
        host.observe(Observation({ observers.add(observer) }, { observers.remove(observer) }))

    internal fun observeForever(observer: (T) -> Unit) {
        observers.add(observer)
    }
}

object LiveDataTransforms {
    /** A value kept equal to transform of the source's. */
    fun <T, R> map(source: TypedMapLiveData<T>, transform: (T) -> R): TypedMapLiveData<R> =
        TypedMapLiveData(transform(source.value)).also { result -> source.observeForever { result.value = transform(it) } }
}

object PairFactory {
    /** A value kept equal to the pair of both sources' values. */
    fun <A, B> combine(first: TypedMapLiveData<A>, second: TypedMapLiveData<B>): TypedMapLiveData<Pair<A, B>> =
        TypedMapLiveData(first.value to second.value).also { result ->
            first.observeForever { result.value = it to second.value }
            second.observeForever { result.value = first.value to it }
        }
}

/** What owns observations of map values. */
interface MapViewHost {
    fun observe(observation: Observation): ObservationHandle
}

/** Observing one value: started once, stopped by its handle. */
class Observation(private val start: () -> Unit, private val stop: () -> Unit) {
    fun start() = start.invoke()
    fun stop() = stop.invoke()
}

class ObservationHandle(private val observation: Observation) {
    fun dispose() = observation.stop()
}

class ObservationRegistry {
    private val handles = mutableListOf<ObservationHandle>()

    fun observe(observation: Observation): ObservationHandle {
        observation.start()
        return ObservationHandle(observation).also { handles.add(it) }
    }
}

/** The map view context that the view's parts share. */
class MapContextHolder(context: MapViewContext?) {
    var context: MapViewContext? = context
        private set

    fun setContext(context: MapViewContext?) {
        this.context = context
    }
}
