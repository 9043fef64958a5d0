// Stand-in for Realm Java's io.realm.RealmSchema: the record of a store's classes and their fields. A class is
// recorded, with the fields of its Kotlin/Java model class, the first time the store holds or queries it; a
// migration's create/remove and field changes edit the record. The stored objects themselves always have the
// fields of their model class; removing a class also deletes its stored objects.
package io.realm

class RealmSchema internal constructor(private val store: InMemoryRealmStore) {

    private val classes = LinkedHashMap<String, RealmObjectSchema>()

    operator fun get(className: String): RealmObjectSchema? = classes[className]

    /** Records a new class; a class already recorded keeps its record, which is returned. */
    fun create(className: String): RealmObjectSchema = classes.getOrPut(className) { RealmObjectSchema(store, className) }

    /** Drops the class from the record and deletes its stored objects; a class not recorded is left alone. */
    fun remove(className: String) {
        classes.remove(className)
        store.storedClasses().filter { it.simpleName == className }.forEach { store.deleteClass(it) }
    }

    internal fun register(clazz: Class<*>) {
        if (classes.containsKey(clazz.simpleName)) return
        val schema = RealmObjectSchema(store, clazz.simpleName)
        val primaryKey = InMemoryRealmStore.primaryKeyField(clazz)
        for (field in InMemoryRealmStore.fieldsOf(clazz)) {
            val linked = InMemoryRealmStore.linkedClass(field)
            val attributes = if (field == primaryKey) setOf(FieldAttribute.PRIMARY_KEY) else emptySet()
            schema.record(field.name, RealmObjectSchema.FieldRecord(field.type, attributes, linked?.simpleName))
        }
        classes[clazz.simpleName] = schema
    }
}
