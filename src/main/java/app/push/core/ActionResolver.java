package app.push.core;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds the app's receivers for the push actions. An action is the package name plus a suffix
 * such as ".ACTION_COMPLETED"; a receiver declares it in an intent filter of AndroidManifest.xml.
 */
public class ActionResolver {

    private final Context context;

    public ActionResolver(Context context) {
        this.context = context;
    }

    /** The class names of the app's receivers for each suffix, in manifest order, without repeats. */
    public List<String> resolvePaths(String[] actionSuffixes) {
        ArrayList<String> paths = new ArrayList<String>();
        for (String suffix : actionSuffixes) {
            Intent intent = new Intent(context.getPackageName() + suffix);
            intent.setPackage(context.getPackageName());
            List<ResolveInfo> infos = context.getPackageManager().queryBroadcastReceivers(intent, 0);
            if (infos == null) {
                continue;
            }
            for (ResolveInfo info : infos) {
                if (info.activityInfo != null && !paths.contains(info.activityInfo.name)) {
                    paths.add(info.activityInfo.name);
                }
            }
        }
        return paths;
    }
}
