/*
 * Checks whether a file extension appears in a fixed list of supported document extensions. Also
 * builds an explicit Intent that sends a copy of an existing Intent to the activity named by a
 * ResolveInfo. All state is static and filled once when the class loads.
 */
package cn.ks.yun.android.filebrowser;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class FileResolverHelper {
        /**
         * Exact, case-sensitive match without the dot: 'docx' gives true, but 'DOCX' or '.docx'
         * gives false.
         */
        public static boolean isWpsSupport(String ext) {
                return fileSupportedWps.contains(ext);
        }

        public static Intent getIntentFromResolveInfo(Intent originIntent,
                        ResolveInfo appInfo) {
                if (appInfo == null || originIntent == null)
                        return null;

                // Copying keeps the original's action, data and extras and leaves the caller's
                // Intent unchanged. The flags pass the target's result back to the original
                // caller, and the component makes the Intent explicit.
                Intent targetIntent = new Intent(originIntent);
                targetIntent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT
                                | Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
                ActivityInfo info = appInfo.activityInfo;
                targetIntent.setComponent(new ComponentName(
                                info.applicationInfo.packageName, info.name));
                return targetIntent;
        }

        private static List<String> fileSupportedWps = new ArrayList<String>();
        private static HashMap<String, String> mimeSupportedWps = new HashMap<String, String>();
        private static String[] supportWpsExt = new String[] { "txt", "log",
                        "ppt", "pot", "pps", "dps", "dpt", "pptx", "potx", "ppsx", "doc",
                        "dot", "wps", "wpt", "docx", "dotx", "xls", "xlt", "et", "ett",
                        "xlsx", "xltx", "csv", "pdf", "xml", "docm", "dotm", };

        static {
                // Replaces the initial ArrayList with a fixed-size view of the array, so add or
                // remove on it throws UnsupportedOperationException. This block runs after the
                // field initializers above, so supportWpsExt is already set.
                fileSupportedWps = Arrays.asList(supportWpsExt);

                mimeSupportedWps.put("wps", "application/kswps");
                mimeSupportedWps.put("et", "application/kset");
                mimeSupportedWps.put("dps", "application/ksdps");
                mimeSupportedWps.put("wpt", "application/wpt");
                mimeSupportedWps.put("dpt", "application/dpt");
                mimeSupportedWps.put("ett", "application/ett");
        }

}
