package com.inet.processbridge.handler;

import com.inet.annotations.JsonData;

import javax.annotation.Nonnull;

/**
 * Reference to a java object in the target process.
 */
@JsonData
class RefObject {

    /**
     * Id 0 is used for temporary references from RefObjectRegistry.temporaryReference.
     */
    private int id;

    private String uuid;

    private RefObject() { // for json deserialization
    }

    /**
     * @param id local object id
     * @param uuid shared object id
     */
    RefObject(int id, @Nonnull String uuid) {
        this.id = id;
        this.uuid = uuid;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null || obj.getClass() != getClass()) {
            return false;
        }
        RefObject other = (RefObject)obj;
        // Both id and uuid must match. Two references to the same object share the uuid but have
        // different ids, so they are not equal.
        return this.id == other.id && this.uuid.equals(other.uuid);
    }

    @Override
    public int hashCode() {
        // Hashing on the id alone stays consistent with equals, since equal references share the
        // id.
        return id;
    }

    /**
     * @return uuid of this object, to link objects over multiple process bridge connections
     */
    public @Nonnull String getUUID() {
        return uuid;
    }

}
