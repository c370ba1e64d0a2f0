/*
 * Starts and closes app screens on top of the shared ActivityStack. startNextActivity first turns
 * a screen index into an intent: an app activity looked up by class name, a system picker, a
 * camera capture, a view intent, or the caller's own intent. It then turns the action type into
 * intent flags or a return to an existing screen, adds orientation, animation and action-type
 * entries to the parameters, and launches for a result. The finish methods close a screen and hand
 * data back through AppConfig's data path, not through the result intent. callerActivity is
 * recorded by startNextActivity and read later by both finish methods.
 */
package client.android.library.core.control;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

import m.client.android.library.core.utils.ClassManager;
import m.client.android.library.core.utils.ResourceUtils;
import m.client.android.library.core.utils.FileProviderUtils;
import m.client.android.library.core.utils.DebugLog;
import m.client.android.library.core.utils.Logger;
import m.client.android.library.core.utils.ContentUtil;
import m.client.android.library.core.view.AbstractActivity;
import m.client.android.library.core.view.MainActivity;
import m.client.android.library.core.view.ParameterActivity;
import mobile.client.android.library.core.common.AppConfig;
import mobile.client.android.library.core.common.ParameterMap;
import client.android.library.core.managers.ActivityStack;

public abstract class ActivityNavigator {

    public abstract void openPage(int targetScreen, int actionType, Activity caller, String animation, ParameterMap params);

    public abstract void openPageWithAnimation(int targetScreen, int actionType, Activity caller, String animation, ParameterMap params, String nextActivityName);

    /**
     * Holds the intent built by the most recent startNextActivity call and is overwritten on each
     * call.
     */
    Intent nextIntent = null;
    /**
     * Activity that made the last navigation request. The finish methods post their UI work
     * through it.
     */
    private Activity callerActivity = null;
    /**
     * True only when the default branch used the caller's intent. Action type 5 then reads the
     * target class from that intent's component instead of TARGET_URL.
     */
    private boolean skipTargetCheck;

    // Closes the given activity on the UI thread and plays the back animation.
    public void finishActivity(final Activity activity, String message, final String type) {

        ((ParameterActivity) activity).getParameters()
                .setValue("BK_ANI_TYPE", type);

        // The result intent is empty; the message travels through AppConfig's data path instead.
        // It is stored before the stack-size check, so it is kept even when nothing gets closed.
        activity.setResult(Activity.RESULT_OK, new Intent());

        AppConfig.getInstance().setDataPath(message);

        // With one or no activities in the stack the screen stays open, although BK_ANI_TYPE and
        // the result have already been written.
        if (ActivityStack.getInstance().size() <= 1) {
            DebugLog.debug("last page");
            return;
        }

        // Falls back to the top of the stack when no navigation has recorded a caller yet.
        if (callerActivity == null) {
            DebugLog.info("caller activity historyback [0x01]");
            callerActivity = ActivityStack.getInstance().getTopActivity();
        }

        if (callerActivity != null) {
            DebugLog.info("caller activity historyback");
            // Finish and transition run on the UI thread of the caller, which need not be the
            // activity being closed.
            callerActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (activity != null) {
                        DebugLog.info("activity finish");
                        activity.finish();

                        // DEFAULT becomes SLIDE_RIGHT only when animateLevel is 1. Any other type,
                        // and DEFAULT at any other level, is applied as given.
                        if (type.equals("DEFAULT") && AppConfig.getInstance().animateLevel == 1) {
                            ResourceUtils.applyTransition("SLIDE_RIGHT", activity);
                        } else {
                            ResourceUtils.applyTransition(type, activity);
                        }

                    }
                }
            });
        }
    }

    // Closes the top activity and passes the given parameters back.
    public void finishCurrentWithParams(ParameterMap msg, final String type) {

        // Closes whatever is on top of ActivityStack rather than a given activity. The parameters
        // reach the next screen as a query string in the data path.
        final Activity activity = ActivityStack.getInstance().getTopActivity();

        ((ParameterActivity) activity).getParameters()
                .setValue("BK_ANI_TYPE", type);

        activity.setResult(Activity.RESULT_OK, null);

        AppConfig.getInstance().setDataPath(msg.toQueryString());

        if (ActivityStack.getInstance().size() <= 1) {
            DebugLog.debug("last page");
            return;
        }

        // Relies on callerActivity as left by the latest startNextActivity or finishActivity call.
        // The type is applied directly, with no DEFAULT substitution.
        callerActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.finish();
                ResourceUtils.applyTransition(type, activity);
            }
        });
    }

    // Builds the intent for the requested screen and starts it with the flags of the action type.
    protected void startNextActivity(Intent defaultIntent, int nextActivityIdx, int actionType, Activity requestObj, String showAni, ParameterMap params) {

        DebugLog.trace("nextActivityIdx : " + nextActivityIdx);
        // Recorded so that later finish calls can post to this activity's UI thread.
        callerActivity = requestObj;
        // Reset on every call, so only the default branch below can leave it true.
        skipTargetCheck = false;

        // parameters handed to the next activity
        ParameterMap nextParams = params;

        // Picks the intent by screen index. The URL (61452) and class-name (61456) cases launch
        // and return themselves, skipping flag and orientation handling. 61443 builds nothing, so
        // nextIntent keeps whatever the previous call left in it.
        switch (nextActivityIdx) {

            case 61442: { // next page
                // isOldFormat selects which host activity class name ClassManager resolves.
                if (AppConfig.getInstance().isOldFormat) {
                    nextIntent = new Intent(requestObj,
                            ClassManager.findClass(callerActivity.getApplicationContext(), "MainActivity"));
                } else {
                    nextIntent = new Intent(requestObj,
                            ClassManager.findClass(callerActivity.getApplicationContext(), "BaseActivity"));
                }
                break;
            }
            case 61443:
                break;
            case 61444: { // image gallery
                nextIntent = new Intent(Intent.ACTION_PICK,
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                break;
            }
            case 61445: { // movie gallery
                nextIntent = new Intent(Intent.ACTION_PICK,
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                // Intent.setType clears the data URI given to the constructor, so the pick is made
                // by MIME type alone; the same holds for 61466.
                nextIntent.setType("video/*");
                break;
            }
            case 61446: { // image list
                nextIntent = new Intent(requestObj,
                        ClassManager.findClass(callerActivity.getApplicationContext(), "ImageList1Activity"));
                // Options come from the requester's own parameters, not from params. Each of them
                // is put even when null, but "object" is put only when the key exists.
                ParameterMap parameters = ((AbstractActivity) requestObj).getParameters();
                String media = (String) parameters.getValue("mediaType");
                String mode = (String) parameters.getValue("detailMode");
                String zoom = (String) parameters.getValue("zoomMode");
                String attribute = (String) parameters.getValue("columns");
                String maxcnt = (String) parameters.getValue("maxCount");
                String path = (String) parameters.getValue("path");

                if (parameters.hasKey("object")) {
                    String objNm = (String) parameters.getValue("object");
                    nextIntent.putExtra("object", objNm);
                }

                nextIntent.putExtra("mediaType", media);
                nextIntent.putExtra("detailMode", mode);
                nextIntent.putExtra("zoomMode", zoom);
                nextIntent.putExtra("columns", attribute);
                nextIntent.putExtra("maxCount", maxcnt);
                nextIntent.putExtra("path", path);
                break;
            }
            case 61447: {
                nextIntent = new Intent(requestObj,
                        ClassManager.findClass(callerActivity.getApplicationContext(), "ImageList2Activity"));
                break;
            }
            case 61448: { // camera photo
                nextIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                String direction = (String) ((AbstractActivity) requestObj)
                        .getParameters().getValue("TakePhoto_Direction");

                // Comparing from the literal keeps a null direction safe. Anything other than
                // FRONT, null included, gets sensor type 1 and the back camera.
                if ("FRONT".equals(direction)) {
                    nextIntent.putExtra("camerasensortype", 2);
                    nextIntent.putExtra("android.intent.extras.CAMERA_FACING",
                            Camera.CameraInfo.CAMERA_FACING_FRONT);
                } else {
                    nextIntent.putExtra("camerasensortype", 1);
                    nextIntent.putExtra("android.intent.extras.CAMERA_FACING",
                            Camera.CameraInfo.CAMERA_FACING_BACK);
                }

                String filePath = (String) ((AbstractActivity) requestObj)
                        .getParameters().getValue("TakePhoto_URI");

                // An empty path adds no EXTRA_OUTPUT, so the camera app decides where to store the
                // photo. Parent folders are created first; getParentFile is null for a bare name
                // such as "a.jpg".
                if (!(filePath.length() == 0)) {
                    File f = new File(filePath).getParentFile();
                    if (f != null) {
                        f.mkdirs();
                    }

                    Uri photoUri = FileProviderUtils.getUriForFile(requestObj, filePath);
                    nextIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                    nextIntent.putExtra("return-data", true);
                }
                break;
            }
            case 61449: { // camera video
                nextIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);

                String direction1 = (String) ((AbstractActivity) requestObj)
                        .getParameters().getValue("TakeMovie_Direction");

                if ("FRONT".equals(direction1)) {
                    nextIntent.putExtra("camerasensortype", 2);
                    nextIntent.putExtra("android.intent.extras.CAMERA_FACING",
                            Camera.CameraInfo.CAMERA_FACING_FRONT);
                }else {
                    nextIntent.putExtra("camerasensortype", 1);
                    // Outside the FRONT case the facing extra is -1 rather than the back-camera
                    // constant used for photos.
                    nextIntent.putExtra("android.intent.extras.CAMERA_FACING", -1);
                }

                String filePath1 = (String) ((AbstractActivity) requestObj)
                        .getParameters().getValue("TakeMovie_URI");

                // Output is set only when the path has a separator: "/sdcard/v.mp4" qualifies,
                // "v.mp4" does not. A path that passes this check always has a parent folder.
                if (filePath1.indexOf(File.separator) >= 0) {
                    File f = new File(filePath1).getParentFile();
                    f.mkdirs();

                    Uri photoUri1 = FileProviderUtils.getUriForFile(requestObj, filePath1);
                    nextIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri1);
                    nextIntent.putExtra("return-data", true);
                }
                break;
            }
            case 61450: {
                nextIntent = new Intent(requestObj,
                        ClassManager.findClass(callerActivity.getApplicationContext(), "AudioRecoderActivity"));
                break;
            }
            case 61451: {
                nextIntent = new Intent(requestObj,
                        ClassManager.findClass(callerActivity.getApplicationContext(), "MediaPlayActivity"));
                break;
            }
            case 61452: { // open document url
                String url = (String) params.getValue("url");
                nextIntent = new Intent(Intent.ACTION_VIEW);
                // Anything not starting with "http" is logged and dropped ("https" passes). Valid
                // URLs start with no request code, flags or params.
                if (!url.startsWith("http")) {
                    Logger.error("AbstractController", "URI Schema not found");
                    return;
                }
                nextIntent.setData(Uri.parse(url));

                requestObj.startActivity(nextIntent);
                return;
            }
            case 61454: { // audio gallery
                nextIntent = new Intent(Intent.ACTION_PICK,
                        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
                break;
            }
            case 61455: {
                nextIntent = new Intent(requestObj,
                        ClassManager.findClass(callerActivity.getApplicationContext(), "TransparentActivity"));
                break;
            }
            case 61456: { // target page given by class name
                Class<?> tmp;

                try {
                    // TARGET_URL is tried first as a fully qualified class name. On any exception
                    // it is resolved through ClassManager instead, for example a short name.
                    tmp = Class.forName((String) params.getValue("TARGET_URL"));
                } catch (Exception e) {
                    tmp = ClassManager.findClass(requestObj.getApplicationContext(),
                            (String) params.getValue("TARGET_URL"));
                }
                nextIntent = new Intent(requestObj, tmp);
                nextIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

                if (params != null) {
                    params.setValue("ANI_TYPE", showAni);
                    params.setValue("ACTION_TYPE", String.valueOf(actionType));
                    nextIntent.putExtra("PARAMS", params);
                }
                // This path adds ANI_TYPE and ACTION_TYPE but returns before action-type flags,
                // orientation defaults and the no-history check.
                requestObj.startActivityForResult(nextIntent, nextActivityIdx);
                ResourceUtils.applyTransition("NONE", requestObj);
                return;
            }
            case 61464: { // play audio url
                nextIntent = new Intent(Intent.ACTION_VIEW);
                nextIntent.setDataAndType(Uri.parse((String) params.getValue("url")), "audio/*");
                // Clearing the parameters means the external player gets no PARAMS extra and no
                // orientation handling.
                nextParams = null;
                break;
            }
            case 61466: { // image and movie gallery
                nextIntent = new Intent(Intent.ACTION_PICK,
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                nextIntent.setType("image/* video/*");
                break;
            }

            default:
                // An unrecognised index uses the intent the caller supplied and marks
                // skipTargetCheck for action type 5.
                AppConfig.getInstance().scriptLoaded = true;
                nextIntent = defaultIntent;
                skipTargetCheck = true;
                break;
        }

        int flag;
        // Action type 1 maps to SINGLE_TOP, 2 to NEW_TASK and 4 to REORDER_TO_FRONT. Type 5 first
        // tries to return to an existing screen. All others, 3 included, add no flag; type 3 is
        // handled after the launch.
        switch (actionType) {
            case 1:
                flag = Intent.FLAG_ACTIVITY_SINGLE_TOP;
                break;
            case 2:
                flag = Intent.FLAG_ACTIVITY_NEW_TASK;
                break;
            case 4:
                flag = Intent.FLAG_ACTIVITY_REORDER_TO_FRONT;
                break;
            case 5: {
                // In the default-intent case the class name comes from the intent's component.
                // Otherwise it comes from TARGET_URL via ContentUtil.toClassName.
                String nextActivity = skipTargetCheck ? nextIntent.getComponent().getClassName() : ContentUtil.toClassName(((String) nextParams.getValue("TARGET_URL")).trim());

                boolean checkCurTarget = false;
                // If the top is missing or is not an AbstractActivity, the exception leaves
                // checkCurTarget false.
                try {
                    checkCurTarget = ((AbstractActivity) ActivityStack.getInstance().getTopActivity()).className
                            .equals(nextActivity);
                } catch (Exception ne) {
                    ne.printStackTrace();
                }

                // Target already in the stack: go back to it instead of starting a new one
                if (checkCurTarget || ActivityStack.getInstance().clearTopTo(nextActivity)) {

                    // No new activity starts: the revealed screen receives PARAMETERS through the
                    // data path, and the method returns before any flags are set.
                    AppConfig.getInstance().setDataPath((String) nextParams.getValue("PARAMETERS"));

                    final AbstractActivity topMostActivity = (AbstractActivity) ActivityStack.getInstance().getTopActivity();
                    topMostActivity.getParameters()
                            .setValue("BK_ANI_TYPE", showAni);

                    // DEFAULT slides left when staying on the current top or landing on a matching
                    // MainActivity. When an earlier screen is revealed, it slides right.
                    if (checkCurTarget || (topMostActivity instanceof MainActivity && topMostActivity.className.equals(nextActivity))) {

                        requestObj.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (showAni != null && showAni.equals("DEFAULT")) {
                                    ResourceUtils.applyTransition("SLIDE_LEFT", requestObj);
                                } else {
                                    ResourceUtils.applyTransition(showAni, requestObj);
                                }
                            }
                        });

                    } else {
                        requestObj.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (showAni != null && showAni.equals("DEFAULT")) {
                                    ResourceUtils.applyTransition("SLIDE_RIGHT", requestObj);
                                } else {
                                    ResourceUtils.applyTransition(showAni, requestObj);
                                }
                            }
                        });
                    }
                    return;

                } else {
                    // The target is not in the stack, so the new screen is marked to remove
                    // activities and starts with no flag.
                    nextParams.setValue("SHOULD_REMOVE_ACTS", "Y");
                }

                flag = 0;
                break;
            }
            default:
                flag = 0;
                break;
        }

        // For a flag of 0 this leaves the intent's flags unchanged.
        nextIntent.addFlags(flag);

        if (nextParams != null) {

            String orientType = (String) nextParams.getValue("ORIENT_TYPE");
            String isStartPageStr = (String) nextParams.getValue("IS_START_PAGE");
            // Pages other than the start page fall back to the configured orientation
            if (isStartPageStr == null || Boolean.parseBoolean(isStartPageStr) == false) {
                if (orientType == null || orientType.equals("")) {
                    nextParams.setValue("ORIENT_TYPE", AppConfig.getInstance().orientation);
                } else {
                    if (!AppConfig.getInstance().orientation.equalsIgnoreCase("DEFAULT") && orientType.equalsIgnoreCase("DEFAULT")) {
                        nextParams.setValue("ORIENT_TYPE", AppConfig.getInstance().orientation);
                    }
                }
            }

            // These entries are written into the same map the caller passed in.
            nextParams.setValue("ANI_TYPE", showAni);
            nextParams.setValue("ACTION_TYPE", String.valueOf(actionType));
            nextIntent.putExtra("PARAMS", nextParams);
        }
        // Passes the caller's current orientation so the next screen can compare against it.
        nextIntent.putExtra("PRE_ACT_ORI", requestObj.getResources().getConfiguration().orientation);

        ResourceUtils.prepareForStart(requestObj);

        // The screen index doubles as the request code, so the result can be matched to the screen
        // that returned.
        requestObj.startActivityForResult(nextIntent, nextActivityIdx);

        // Action type 3 removes the calling activity from the history
        if (requestObj instanceof AbstractActivity) {

            // This reads the ACTION_TYPE the requester itself was opened with, which is a numeric
            // string that parseInt expects.
            String checkNoHistory = (String) (((AbstractActivity) requestObj)
                    .getParameters().getValue("ACTION_TYPE"));

            if (checkNoHistory != null) {
                int typeofNoHistory = Integer.parseInt(checkNoHistory);

                if (typeofNoHistory == 3) {
                    // Removed only after the new screen has started, so going back skips the
                    // requester.
                    ActivityStack.getInstance().removeActivity(requestObj);
                    DebugLog.info("NO HISTORY ACTION");
                }
            }
        }
    }
}
