// Host stand-in, not the platform: a Robolectric shadow of android.app.NativeActivity. Its real
// onCreate casts the class loader to BaseDexClassLoader and loads the engine's native code, which
// is not rebuilt here; this onCreate runs only Activity.onCreate.
package dev.horizon.android.stubs;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.NativeActivity;
import android.os.Bundle;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(NativeActivity.class)
public class ShadowNativeActivity extends ShadowActivity {
    @Implementation
    protected void onCreate(Bundle savedInstanceState) {
        // The window's surface and input queue also stay untaken here, unlike the real
        // NativeActivity.
        reflector(ActivityReflector.class, realActivity).onCreate(savedInstanceState);
    }

    @ForType(Activity.class)
    interface ActivityReflector {
        @Direct
        void onCreate(Bundle savedInstanceState);
    }
}
