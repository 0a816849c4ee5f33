/*
 * Creates one Config for the whole process the first time it is asked for. The class name comes
 * from the KSC_MID_CONFIG meta-data entry, or else from a fixed default name. The class is created
 * by reflection through its (Context) constructor. If anything fails, a DefaultConfig is used
 * instead.
 */
package cn.ixdetor.android.kss;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import cn.sybedor.android.log.Log;

import java.lang.reflect.Constructor;

public final class ConfigFactory {
    private volatile static Config sConfig = null;
    
    public static Config getConfig(Context context) {
        // The volatile field is read once into a local. After the first creation, callers return
        // without taking the lock.
        Config config = sConfig;
        if (config == null) {
            synchronized (ConfigFactory.class) {
                config = sConfig;
                if (config == null) {
                    // The context from the first caller builds the config. Context arguments on
                    // later calls are ignored.
                    config = createConfig(context);
                    sConfig = config;
                }
            }
        }
        return config;
    }
    
    private static Config createConfig(Context context) {
        String className = null;
        Config config;
        
        try {
            ApplicationInfo ai = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(),
                            PackageManager.GET_META_DATA);
            className = ai.metaData.getString("KSC_MID_CONFIG");
        } catch (Exception e) {}
        
        if (TextUtils.isEmpty(className)) {
            Log.i("ConfigFactory", "Not define KSC_MID_CONFIG meta-data in AndroidManifest.xml");
            
            className = "cn.ixdetor.android.MidConfig";
        }
        
        try {
            Class<?> clazz = Class.forName(className);
            Constructor<?> constructor = clazz.getConstructor(Context.class);

            config = (Config) constructor.newInstance(context);
        } catch (Throwable t) {
            Log.w("ConfigFactory", "Failed load cofig from " + className, t);
            config = new DefaultConfig(context);
        }
        return config;
    }
    
    private static class DefaultConfig extends Config {
        private DefaultConfig(Context context) {
            super(context);
        }
    }
}
