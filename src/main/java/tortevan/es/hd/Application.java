/*
 * Creates the analytics helper singleton with the app's context at process start.
 */
package tortevan.es.hd;

import tools.GAnalyticsHelper;

public class Application extends android.app.Application {

    @Override
    public void onCreate() {

        GAnalyticsHelper.getInstance(this);
        super.onCreate();
    }
}
