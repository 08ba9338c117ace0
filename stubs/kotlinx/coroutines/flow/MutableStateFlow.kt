// Stand-in for kotlinx.coroutines' state flow: a value holder.
package kotlinx.coroutines.flow

class MutableStateFlow<T>(@Volatile var value: T)
