package base;

import android.app.Application;

/** The parent of BaseApplication. */
public class ApplicationBase extends Application {
}
