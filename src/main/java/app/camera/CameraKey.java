/*
 * Holds a lifecycle owner and a camera id as an immutable pair, with equals, hashCode and toString
 * built from both values.
 */
package app.camera;

import androidx.camera.core.internal.CameraUseCaseAdapter;

import androidx.camera.lifecycle.LifecycleCameraRepository;

import androidx.lifecycle.LifecycleOwner;

/**
 * Equality is against any LifecycleCameraRepository.a_2, not only CameraKey, so the other side is read through b() and
 * c(), never through its fields.
 */
public final class CameraKey extends LifecycleCameraRepository.a_2 {

    public final LifecycleOwner lifecycleOwner;

    public final CameraUseCaseAdapter.b_2 cameraId;

    /**
     * Null arguments are rejected at once with a NullPointerException naming the field, so equals
     * and hashCode can dereference both fields without checks.
     */
    public CameraKey(LifecycleOwner lifecycleOwner, CameraUseCaseAdapter.b_2 cameraId) {
        if (lifecycleOwner == null) {
            throw new NullPointerException("Null lifecycleOwner");
        }
        this.lifecycleOwner = lifecycleOwner;
        if (cameraId == null) {
            throw new NullPointerException("Null cameraId");
        }
        this.cameraId = cameraId;
    }

    @Override
    public CameraUseCaseAdapter.b_2 b() {
        return cameraId;
    }

    @Override
    public LifecycleOwner c() {
        return lifecycleOwner;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        return o instanceof LifecycleCameraRepository.a_2 &&
                this.lifecycleOwner.equals(((LifecycleCameraRepository.a_2) o).c()) &&
                this.cameraId.equals(((LifecycleCameraRepository.a_2) o).b());
    }

    @Override
    public int hashCode() {
        // Mixes the two hashes by multiply-then-xor with 1000003: h goes 1, 1000003, xor owner
        // hash, times 1000003, xor id hash; int overflow simply wraps. Equal fields always give
        // equal hashes, matching equals.
        int h = 1;
        h *= 1000003;
        h ^= this.lifecycleOwner.hashCode();
        h *= 1000003;
        h ^= this.cameraId.hashCode();
        return h;
    }

    @Override
    public String toString() {
        return "Key{" +
                "lifecycleOwner=" + lifecycleOwner +
                ", cameraId=" + cameraId +
                "}";
    }
}
