/*
 * Base class for content providers that keeps the provider's authority in a static field. The
 * field is set when the framework attaches the provider, or earlier through init, which finds the
 * provider declaration whose class name matches. insert is final. When a subclass's isCall accepts
 * the uri, insert unpacks a method, an argument and a marshalled Bundle from the values and
 * dispatches them to call. Otherwise it passes the row to insertRow.
 */
package cn.ixdetor.android.kss;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;

import com.sybedor.log.Log;

abstract class AbsContentProvider extends ContentProvider {
    /**
     * There is one value shared by every subclass, and the most recent assignment wins.
     */
    private static String sAuthority;
    
    @Override
    public void attachInfo(Context context, ProviderInfo info) {
        // The field is set before super.attachInfo, because the framework calls onCreate from
        // inside attachInfo, and onCreate can then already use getAuthority.
        sAuthority = info.authority;
        super.attachInfo(context, info);
    }
    
    public static void init(Context context, 
                            Class<? extends AbsContentProvider> clazz){
        // Does nothing once the authority is known, whether it came from attachInfo or from an
        // earlier init.
        if (sAuthority == null) {
            ProviderInfo info = null;
            
            ProviderInfo[] providers = null;
            try {
                PackageInfo pInfo = context.getPackageManager().getPackageInfo(
                        context.getPackageName(), PackageManager.GET_PROVIDERS);
                providers = pInfo.providers;
            } catch (PackageManager.NameNotFoundException e) {
                // If the package lookup fails, providers stays null and the
                // IllegalArgumentException below is thrown.
                Log.w("AbsContentProvider", "Failed get Package info.", e);
            }
            if (providers != null) {
                final String name = clazz.getName();
                for (int i = 0; i < providers.length; i++) {
                    if (name.equals(providers[i].name)) {
                        info = providers[i];
                        break;
                    }
                }
            }
            
            if (info == null)
                throw new IllegalArgumentException(
                        "Not found the definition for this Provider in AndroidManifest.xml.");
            sAuthority = info.authority;
        }
    }
    
    public static String getAuthority() {
        if (sAuthority == null)
            throw new RuntimeException("The method must call after class instantiated by framework.");
        return sAuthority;
    }
    
    @Override
    public final Uri insert(Uri uri, ContentValues initialValues) {
        // For call requests, the Bundle returned by call is dropped and insert returns null.
        if (isCall(uri)) {
            call(initialValues.getAsString("call_method"), 
                    initialValues.getAsString("call_arg"), 
                    byteToBundle(
                            initialValues.getAsByteArray("call_bundle")));
            return null;
        }
        
        return insertRow(uri, initialValues);
    }
    
    public abstract Uri insertRow(Uri uri, ContentValues initialValues);
    
    //===== ===== ===== Utilities ===== ===== =====
    private static Bundle byteToBundle(byte[] arg) {
        if (arg == null)
            return null;
        Parcel parcel = Parcel.obtain();
        try {
            parcel.unmarshall(arg, 0, arg.length);
            // The parcel must be rewound after unmarshall before it is read. recycle runs in
            // finally, so the parcel is released even if createFromParcel throws.
            parcel.setDataPosition(0);
            
            return Bundle.CREATOR.createFromParcel(parcel);
        } finally {
            parcel.recycle();
        }
    }
    
    //===== ===== ===== Special Method ===== ===== =====
    protected boolean isCall(Uri uri) {
        // Returns false by default, so every insert goes to insertRow.
        return false;
    }
    
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        return null;
    }
}
