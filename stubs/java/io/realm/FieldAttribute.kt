// Stand-in for Realm Java's io.realm.FieldAttribute: attributes of a field added in a migration
// (RealmObjectSchema.addField); they are recorded with the field.
package io.realm

enum class FieldAttribute {
    PRIMARY_KEY
}
