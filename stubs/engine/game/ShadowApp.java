/* Stand-in for the game engine's native App.notifyObjc (see README): hands the event to Game. */
package game;

import com.galrovel.newfkgrf.App;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(App.class)
public class ShadowApp extends ShadowActivity {

    @Implementation
    protected void notifyObjc(String eventName, String data) {
        Game.record(eventName, data);
    }
}
