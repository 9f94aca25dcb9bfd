package de.pelnotro.onlineradio;

import android.app.Application;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * The application. It sets up the image loader once per process, before any screen uses it.
 */
public class OnlineRadio extends Application {

    public static final String PACKAGE_NAME = "de.pelnotro.onlineradio";

    @Override
    public void onCreate() {
        super.onCreate();
        // About loads its images through ImageLoader.getInstance(), which needs a configuration.
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
    }
}
