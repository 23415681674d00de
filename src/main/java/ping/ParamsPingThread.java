/*
 * Background thread that appends each map entry as a query parameter to a fixed ping URL, after
 * its built-in id parameter, and passes the finished URL to PingSender.send.
 */
package ping;

import android.net.Uri;

import java.util.Map;
import java.util.Set;

final class ParamsPingThread extends Thread {
    final Map params;
    
    ParamsPingThread(Pinger pinger, Map map) {
        super();
        this.params = map;
    }

    @Override
    public final void run() {
        Uri.Builder builder = Uri.parse(
                "https://pagead2.googlesyndication.com/pagead/gen_204?id=gmob-apps")
                .buildUpon();
        // Every key and value must be a String, or the casts throw ClassCastException. Parameters
        // follow the map's iteration order.
        for (String key : (Set<String>) params.keySet()) {
            builder.appendQueryParameter(key, (String) params.get(key));
        }
        PingSender.send(builder.build().toString());
    }
}
