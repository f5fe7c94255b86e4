/*
 * Callback that a stream row calls on a click in place of opening the stream detail screen.
 */
package unnamed;

import org.json.JSONObject;

public interface ItemListener {
    void onStreamSelected(JSONObject media);
}
