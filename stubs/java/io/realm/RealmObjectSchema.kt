// Stand-in for Realm Java's io.realm.RealmObjectSchema: one class of a store's recorded schema (see RealmSchema),
// edited by migrations. transform runs a function over every stored object of the class.
package io.realm

class RealmObjectSchema internal constructor(
    private val store: InMemoryRealmStore,
    private val className: String
) {
    interface Function {
        fun apply(obj: DynamicRealmObject)
    }

    internal class FieldRecord(val type: Class<*>?, val attributes: Set<FieldAttribute>, val linkedClassName: String?)

    private val fields = LinkedHashMap<String, FieldRecord>()

    internal fun record(name: String, field: FieldRecord) {
        fields[name] = field
    }

    /** Records the field (replacing the record of a field of the same name). */
    fun addField(fieldName: String, fieldType: Class<*>?, vararg attributes: FieldAttribute): RealmObjectSchema {
        requireNotNull(fieldType) { "Realm doesn't support null as a field type for '$fieldName'." }
        fields[fieldName] = FieldRecord(fieldType, attributes.toSet(), null)
        return this
    }

    fun addRealmObjectField(fieldName: String, objectSchema: RealmObjectSchema): RealmObjectSchema {
        fields[fieldName] = FieldRecord(RealmObject::class.java, emptySet(), objectSchema.className)
        return this
    }

    fun addRealmListField(fieldName: String, objectSchema: RealmObjectSchema): RealmObjectSchema {
        fields[fieldName] = FieldRecord(RealmList::class.java, emptySet(), objectSchema.className)
        return this
    }

    /** Drops the field from the record; a field that is not recorded is left alone. */
    fun removeField(fieldName: String): RealmObjectSchema {
        fields.remove(fieldName)
        return this
    }

    /** Renames the field in the record; a field that is not recorded is left alone. */
    fun renameField(currentFieldName: String, newFieldName: String): RealmObjectSchema {
        fields.remove(currentFieldName)?.let { fields[newFieldName] = it }
        return this
    }

    fun transform(function: Function): RealmObjectSchema {
        val stored = store.storedClasses().filter { it.simpleName == className }.flatMap { ArrayList(store.table(it)) }
        stored.forEach { function.apply(DynamicRealmObject(it)) }
        return this
    }
}
