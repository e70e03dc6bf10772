package app.zentevan.livme.data

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import java.util.concurrent.atomic.AtomicBoolean

/**
 * A LiveData for events: each call() reaches the observers once, and is not replayed to an
 * observer that subscribes later. call() may come from any thread.
 */
class LiveEvent<T> : MutableLiveData<T>() {

    private val pending = AtomicBoolean(false)

    override fun observe(owner: LifecycleOwner, observer: Observer<in T>) {
        super.observe(owner, Observer<T> {
            // Only one wrapped observer consumes each call(): the first to see pending true clears
            // it.
            if (pending.compareAndSet(true, false)) {
                observer.onChanged(it)
            }
        })
    }

    fun call() {
        pending.set(true)
        // Calls made before delivery merge into one, since postValue keeps only the latest null
        // and pending is one flag.
        postValue(null)
    }
}
