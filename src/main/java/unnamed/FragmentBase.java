/*
 * Makes a platform android.app.Fragment usable as an AndroidX LifecycleOwner by passing each
 * lifecycle callback on to a LifecycleRegistry. Each override calls super first and then reports
 * the matching event, so observers see ON_CREATE through ON_DESTROY in the order the framework
 * runs the callbacks.
 */
package unnamed;

import android.app.Fragment;
import android.os.Bundle;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

public class FragmentBase extends Fragment implements LifecycleOwner {

    /**
     * Created in the constructor, so getLifecycle never returns null, even before onCreate.
     */
    private LifecycleRegistry lifecycleRegistry;

    public FragmentBase(){
        lifecycleRegistry = new LifecycleRegistry(this);
    }

    @Override
    public Lifecycle getLifecycle() {
        return lifecycleRegistry;
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE);
    }

    @Override
    public void onStart(){
        super.onStart();
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_START);
    }

    @Override
    public void onResume(){
        super.onResume();
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME);
    }

    @Override
    public void onPause(){
        super.onPause();
        // The teardown events are also reported after super, so observers learn of pause, stop and
        // destroy only after the fragment's own handling has run.
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE);
    }

    @Override
    public void onStop(){
        super.onStop();
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY);
    }
}
