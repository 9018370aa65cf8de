package com.inet.processbridge.handler;

import com.inet.processbridge.callback.ProcessCallback;

import java.util.HashMap;
import java.util.UUID;
import java.util.WeakHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Registry to keep map between {@link RefObject RefObjects} with ids and java Objects in the current client process.
 */
class RefObjectRegistry {

    /**
     * The singleton instance
     */
    public static final RefObjectRegistry INSTANCE = new RefObjectRegistry();

    /**
     * Weakly referenced uuids to check if an object was already send to client. Same object must have the same id.
     */
    private final WeakHashMap<Object, String> objectUuids = new WeakHashMap<>();

    /**
     * Map the ref objects to the java objects.
     */
    private final HashMap<RefObject, Object> refToObject = new HashMap<>();

    /**
     * Temporary objects, that are referenced with id = 0. This is used to give new created objects to the other side.<br>
     * Key is the uuid.
     */
    private final HashMap<String, Object> temporaryObjects = new HashMap<>();

    /**
     * Incremented before every reference call, so each call yields a new reference even for the same
     * object, and no lasting reference takes the temporary references' id 0.
     */
    private int nextId;

    private RefObjectRegistry() {
        // singleton instance
    }

    /**
     * Reference the given java object and create a reference object
     *
     * @param object the object
     * @return the ref object with id and name
     */
    @Nonnull
    RefObject reference(@Nonnull Object object) {
        // A callback object returns its handler's temporary reference instead of a new registry
        // entry.
        if (object instanceof ProcessCallback) {
            return ((ProcessCallback)object).getProxyCallbackHandler().getRef();
        }
        // This lock guards all three maps and is also used by temporaryReference, release and
        // resolve.
        synchronized (refToObject) {
            int id = ++nextId;
            // An object keeps its uuid while it is reachable, so references from several calls
            // share it. The weak map does not hold the object; refToObject does until release.
            String uuid = objectUuids.get(object);
            if (uuid == null) {
                uuid = UUID.randomUUID().toString();
                objectUuids.put(object, uuid);
            }
            RefObject ref = new RefObject(id, uuid);
            refToObject.put(ref, object);
            return ref;
        }
    }

    /**
     * Create a reference that will be used for passing Objects to client for a single call.
     *
     * @param object the object to reference
     * @return the reference
     */
    RefObject temporaryReference(@Nonnull Object object) {
        synchronized (refToObject) {
            // Each temporary reference gets a new uuid, and its entry lives until the first
            // resolve.
            String uuid = UUID.randomUUID().toString();
            temporaryObjects.put(uuid, object);
            return new RefObject(0, uuid);

        }
    }

    /**
     * Remove the reference, if no more required
     *
     * @param ref the reference to remove
     */
    void release(RefObject ref) {
        synchronized (refToObject) {
            // Only the mapping is removed. The uuid stays in objectUuids until the object is
            // collected.
            refToObject.remove(ref);
        }
    }

    /**
     * @param ref reference to an object
     * @return the previous resolved object
     */
    Object resolve(@Nullable RefObject ref) {
        if (ref == null) {
            return null;
        }
        synchronized (refToObject) {
            Object obj = refToObject.get(ref);
            // Falls back to temporary objects. A temporary entry is removed on its first resolve,
            // so resolving the same reference again gives null.
            if (obj == null) {
                obj = temporaryObjects.remove(ref.getUUID());
            }
            return obj;
        }
    }
}
