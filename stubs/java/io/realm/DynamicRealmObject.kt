// Stand-in for Realm Java's io.realm.DynamicRealmObject: a stored object seen by field name during a migration
// (RealmObjectSchema.transform). Setting a field writes the stored object's field of that name.
package io.realm

class DynamicRealmObject internal constructor(private val obj: RealmObject) {

    operator fun set(fieldName: String, value: Any?) {
        val field = InMemoryRealmStore.fieldOf(obj.javaClass, fieldName)
            ?: throw IllegalArgumentException("Field name '$fieldName' does not exist on class '${obj.javaClass.simpleName}'.")
        val converted = when {
            value is Number && (field.type == java.lang.Long.TYPE || field.type == java.lang.Long::class.java) -> value.toLong()
            value is Number && (field.type == java.lang.Integer.TYPE || field.type == java.lang.Integer::class.java) -> value.toInt()
            else -> value
        }
        field.set(obj, converted)
    }
}
