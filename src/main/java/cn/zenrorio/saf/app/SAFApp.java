package cn.zenrorio.saf.app;

import android.app.Application;

/**
 * Application subclass that adds nothing to Application itself.
 */
public class SAFApp extends Application {
}
