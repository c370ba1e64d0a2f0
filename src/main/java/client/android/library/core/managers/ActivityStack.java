/*
 * Keeps a process-wide navigation stack of screens as three parallel lists (task id, url,
 * activity) that share indexes, so every add or remove must touch all three at the same position.
 * Callers push entries as screens open and look them up by index, activity, task id or content id.
 * They pop entries with removeActivityFinish, clearTopTo or clearAll, which also finish the
 * activities. currentUrl is updated when an entry is removed and through setCurrentUrl.
 * printStackInfo dumps the stack and memory figures to the debug log.
 */
package client.android.library.core.managers;

import android.app.Activity;
import android.app.Dialog;
import android.os.Build;
import android.view.View;
import android.widget.ViewFlipper;

import java.util.Iterator;
import java.util.LinkedList;

import m.client.android.library.core.customview.MPWebView;
import m.client.android.library.core.utils.ContentUtil;
import m.client.android.library.core.utils.DebugLog;
import m.client.android.library.core.utils.Logger;
import m.client.android.library.core.utils.ResourceUtils;
import m.client.android.library.core.view.AbstractActivity;
import m.client.android.library.core.view.MainActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityStack {

	/**
	 * Lazily created single instance handed out by getInstance.
	 */
	private static ActivityStack instance;

	/**
	 * Url or class name last recorded by setCurrentUrl; starts empty.
	 */
	private String currentUrl = "";

	/**
	 * Index i in taskIds, urls and activities describes one stack entry; index 0 is the bottom and
	 * the last index is the top.
	 */
	private LinkedList<Integer> taskIds = new LinkedList<Integer>();
	private LinkedList<String> urls = new LinkedList<String>();
	private LinkedList<Activity> activities = new LinkedList<Activity>();

	private ActivityStack() {
	}

	/**
	 * Creates the instance on first call, locking on the class and checking again so two threads
	 * racing here build only one.
	 */
	public static ActivityStack getInstance() {
		if (instance == null) {
			synchronized (ActivityStack.class) {
				if (instance == null) {
					instance = new ActivityStack();
				}
			}
		}
		return instance;
	}

	/**
	 * Appends one entry at the top; the three lists stay aligned only because each gets exactly
	 * one add.
	 */
	public void push(Integer taskId, String url, Activity activity) {
		taskIds.add(taskId);
		urls.add(url);
		activities.add(activity);
	}

	public int size() {

		return activities.size();
	}

	public int indexOfActivity(Activity activity) {
		return activities.indexOf(activity);
	}

	/**
	 * Returns "" for an index outside 0..size-1, so a -1 from indexOfActivity can be passed
	 * straight in.
	 */
	public String getUrl(int idx) {
		if (idx < activities.size() && idx > -1) {
			return urls.get(idx);
		}
		return "";
	}

	/**
	 * Returns "" for a null activity or one not on the stack.
	 */
	public String getUrlOf(Activity activity) {
		String url = "";
		if (activity != null) {
			int idx = activities.indexOf(activity);
			if (idx > -1) {
				url = urls.get(idx);
			}
		}
		return url;
	}

	/**
	 * Linear scan from the bottom, so with duplicate ids the lowest entry wins; a null taskId
	 * matches a null entry.
	 */
	public Activity findActivityById(Integer taskId) {
		for (int i = 0; i <= taskIds.size() - 1; i++) {
			Integer currentTaskId = taskIds.get(i);
			if (currentTaskId == null ? taskId == null : currentTaskId.equals(taskId)) {
				return activities.get(i);
			}
		}
		return null;
	}

	/**
	 * Clamps a negative idx to 0 and returns null past the top or on an empty stack; e.g. with 3
	 * entries, -2 gives entry 0 and 3 gives null. idx is unboxed, so a null Integer throws.
	 */
	public Activity getActivity(Integer idx) {

		if (activities.size() > 0 && idx <= activities.size() - 1) {
			if (idx <= 0)
				idx = 0;
			return activities.get(idx);
		} else {
			return null;
		}
	}

	public Activity getActivityAt(int idx) {

		if (idx < activities.size()) {
			return activities.get(idx);
		}
		return null;
	}

	/**
	 * Passes taskIds.size()-1 as startIndex, so the search starts at the entry just below the top.
	 */
	public Activity findActivity(String contentId, String scode) {
		return findActivityBefore(contentId, scode, taskIds.size() - 1);
	}

	/**
	 * Checks entries from startIndex-1 down to 0 and returns the first activity whose url matches
	 * contentId, or null. The loop ends on a match or at the break once idx reaches 0. The lock on
	 * taskIds only excludes other blocks that lock on that same list.
	 */
	public Activity findActivityBefore(String contentId, String scode, int startIndex) {
		synchronized (taskIds) {
			int idx;
			idx = startIndex;
			LinkedList<Integer> tempTaskIds = (LinkedList<Integer>) taskIds.clone();
			Iterator dit = tempTaskIds.iterator();
			while (dit.hasNext()) {
				DebugLog.log(dit.hasNext() + "");
				if (idx > 0) {
					String url = urls.get(--idx);
					// Three url shapes: local .html urls match when they contain contentId, other
					// local urls match on the text after the last dot, and http(s) urls must equal
					// contentId exactly.
					if (!url.contains("http://") && !url.contains("https://")) {
						if (url.contains(".html")) {
							// html 의 경우, 컨텐츠아이디가 주소 안에 포함되어 있음
							if (url.contains(contentId)) {
								return activities.get(idx);
							}
						} else {
							// 그 외의 경우, 마지막 '.' 뒤 부분을 컨텐츠아이디와 비교
							String[] urlPart = url.split("\\.");
							// E.g. url "app.main.list" splits into three parts and gives docScode
							// "list", which matches contentId "list".
							String docScode = urlPart[urlPart.length - 1];

							if (docScode.equals(contentId)) {
								return activities.get(idx);
							}
						}
					} else {
						// http(s) 주소를 포함하는 url
						String targetId = contentId;
						// Only the first slash is dropped, so contentId "/X" is compared as "X".
						if (contentId.startsWith("/")) {
							targetId = contentId.replaceFirst("/", "");
						}
						if (targetId.equals(url)) {
							return activities.get(idx);
						}
					}
				} else {
					break;
				}

			}
		}
		return null;
	}

	public String getCurrentUrl() {
		return currentUrl;
	}

	/**
	 * Collects getJsonState of each MainActivity entry from bottom to top; other activity types
	 * are left out, and an entry whose state throws is skipped after its trace is printed.
	 */
	public JSONArray toJsonArray() {
		JSONArray rtnJarr = new JSONArray();
		for (int i = 0; i < taskIds.size(); i++) {
			Activity aCtx = findActivityById(taskIds.get(i));
			if (aCtx instanceof MainActivity) {
				JSONObject aJobj;
				try {
					aJobj = ((MainActivity) aCtx).getJsonState();
					rtnJarr.put(aJobj);
				} catch (Exception e) {
					e.printStackTrace();
				}

			}

		}

		return rtnJarr;
	}

	public Activity getTopActivity() {
		if (this.activities.size() > 0) {
			return this.activities.get(this.activities.size() - 1);
		}
		return null;
	}

	/**
	 * Does nothing unless Logger.logLevel is below Logger.debugLevel; then it logs the top entry,
	 * every entry from top to bottom, and memory figures when the top is a MainActivity or
	 * missing.
	 */
	public void printStackInfo() {
		if(Logger.logLevel < Logger.debugLevel){
			Logger.debug("NaviStack Info", "============================ Navigation Stack Info =============================\n");

			Logger.debug("NaviStack Info", "total count : " + taskIds.size());
			
			if (taskIds.size() > 0) {
				Activity ctx = getActivity(taskIds.size() - 1);
				// A non-MainActivity top logs only its url; otherwise the top is read as a
				// MainActivity and its tab flipper decides the format.
				if (ctx != null && !( ctx instanceof MainActivity )) {
					Logger.debug("NaviStack Info", "current : " + urls.get(taskIds.size() - 1));
				}else{
					MainActivity mctx = (MainActivity)ctx;
					mctx.updateLogOverlay();
					String emode = ResourceUtils.getActionName(Integer.parseInt(mctx.m_USER_ACTION_TYPE));
					ViewFlipper vf = mctx.getTabFlipper();
					if (vf != null) {		
						// Flipper child 0 is not listed; totalNum counts the rest and tabs print
						// only when there are at least two, e.g. 3 children give totalNum 2 and
						// list children 1 and 2 by the last path segment of their names.
						int totalNum = vf.getChildCount() - 1;						
						if (totalNum > 1) {
							Logger.debug("NaviStack Info", "current : " + urls.get(taskIds.size() - 1) + " / TAB | " + emode);
							for (int i = 1; i < vf.getChildCount(); i++) {
								String wvUrl = ((MPWebView) vf.getChildAt(i)).getName();
								String[] wvUrlArr = wvUrl.split("\\/");
								Logger.debug("NaviStack Info", "       -> ( " + i + ") " + wvUrlArr[wvUrlArr.length - 1] + "\n");
							}
							
						} else {
							Logger.debug("NaviStack Info", "current : " + urls.get(taskIds.size() - 1) + "  " + emode);
						}
					}
				}
			} else {
				Logger.debug("NaviStack Info", "current : ");
			}
	
			
			
			
			
			synchronized (taskIds) {
				// Walks a copy in reverse while idx follows the live positions from the top down;
				// any exception for an entry is swallowed.
				LinkedList<Integer> tempTaskIds = (LinkedList<Integer>) taskIds.clone();
				Iterator dit = tempTaskIds.descendingIterator();
				int idx = tempTaskIds.size() - 1;
				while (dit.hasNext()) {
					try {
						Integer counter = (Integer) dit.next();
						// idx is used and decremented only while it still lies inside the live
						// list.
						if (taskIds.size() > idx) {
							Activity ctx = getActivity(idx);
							if (ctx != null && !( ctx instanceof MainActivity )) {
								Logger.debug("NaviStack Info", "[ " + counter + "]->" + urls.get(idx));
							}else{
								MainActivity mctx = (MainActivity)ctx;
								String emode = ResourceUtils.getActionName(Integer.parseInt(mctx.m_USER_ACTION_TYPE));
								ViewFlipper vf = mctx.getTabFlipper();
								if (vf != null) {		
									int totalNum = vf.getChildCount() - 1;						
									if (totalNum > 1) {
										Logger.debug("NaviStack Info", "[ " + counter + "] " + urls.get(idx) + " / TAB | " + emode);
										for (int i = 1; i < vf.getChildCount(); i++) {
											String wvUrl = ((MPWebView) vf.getChildAt(i)).getName();
											String[] wvUrlArr = wvUrl.split("\\/");
											Logger.debug("NaviStack Info", "       -> ( " + i + ") " + wvUrlArr[wvUrlArr.length - 1] + "\n");
										}
										
									} else {
										Logger.debug("NaviStack Info", "[ " + counter + "]->" + urls.get(idx) + "  " + emode);
									}
								}
							}
							idx--;
						}
					} catch (Exception e) {
					}
				}
				

			}
			Logger.debug("NaviStack Info", "================================================================================\n");
		}
		
		if(Logger.logLevel < Logger.debugLevel){
			try{
				if (taskIds.size() > 0) {
					Activity ctx = getActivity(taskIds.size() - 1);
					// The memory figures come as JSON text from ContentUtil.getMemoryInfo; each
					// key is printed with a Kbyte suffix, and a parse error is logged instead.
					if (ctx == null || ctx instanceof MainActivity) {
						Logger.debug("Memory Info", "================================= Memory Info ==================================");
						JSONObject aJobj = new JSONObject(ContentUtil.getMemoryInfo(ctx));
						Iterator<String> iter = aJobj.keys();
						while(iter.hasNext()) {
							String key = iter.next();
							Logger.debug("Memory Info", key + "\t: " + aJobj.getString(key) + " Kbyte");
						}
						Logger.debug("Memory Info", "================================================================================");
					}
				}
			}catch(JSONException e){
				Logger.logException(e);
			}
		}
		
		
	}

	/**
	 * Finishes the activities at indices idx_threshhold-1 down to 0, e.g. 2 finishes entry 1 then
	 * entry 0; the entries stay in the lists.
	 */
	public void finishAbove(int idx_threshhold) {
		if (taskIds.size() > 0) {
			for (int i = idx_threshhold - 1; i >= 0; i--) {
				Activity toBeRemove = activities.get(i);
				toBeRemove.finish();
			}
		}
	}

	/**
	 * Always finishes as well as removes; returns false with no side effects when ctx is not on
	 * the stack.
	 */
	public boolean removeActivity(Activity ctx) {
		int idx = activities.indexOf(ctx);
		if (idx != -1) {
			return removeActivityFinish(ctx, true);
		} else {
			return false;
		}
	}

	/**
	 * Removes the entry for ctx from all three lists and, when finish is true, finishes it;
	 * returns whether ctx was found.
	 */
	public boolean removeActivityFinish(final Activity ctx, final boolean finish) {
		int idx = activities.indexOf(ctx);
		if (idx != -1) {
			LinkedList<Activity> tempActivities = (LinkedList<Activity>) activities.clone();
			final Activity removeCtx = tempActivities.get(idx);
			// Before removal currentUrl takes the name of the last MPWebView in a MainActivity's
			// tab flipper, or the class name of any other activity.
			if (removeCtx instanceof MainActivity) {
				ActivityStack.getInstance().recordFlipperUrl(((MainActivity) removeCtx).getTabFlipper());
			} else {
				ActivityStack.getInstance().setCurrentUrl(removeCtx.getClass().getSimpleName());
			}
			taskIds.remove(idx);
			urls.remove(idx);
			activities.remove(idx);

			if (finish) {
				if (removeCtx instanceof MainActivity) {
					// From API 19 the activity is finished directly; older versions first clear
					// and destroy the web view on the UI thread, and an exception there also skips
					// finish().
					if (Build.VERSION.SDK_INT >= 19) {
						removeCtx.finish();
					} else {
						// 웹뷰를 정리한 뒤 UI 스레드에서 종료
						removeCtx.runOnUiThread(new Runnable() {
							public void run() {
								try {
									if (((MainActivity) removeCtx).getOrCreateWebView() != null) {
										((MainActivity) removeCtx).getOrCreateWebView().clearHistory();
										((MainActivity) removeCtx).getOrCreateWebView().destroy();
									}
									((MainActivity) removeCtx).getOrCreateWebView().removeAllViews();
									((MainActivity) removeCtx).getContentLayout().removeAllViews();
									removeCtx.finish();
								} catch (Exception exc) {
								}
							}
						});
					}
				} else {
					removeCtx.finish();
				}
			}
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Every entry must be an AbstractActivity or the cast throws. Finishing is posted to each
	 * activity's UI thread from the top down, while the lists are emptied at once, before those
	 * posts run.
	 */
	public void clearAll() {
		if (activities.size() > 0) {
			for (int seq = activities.size() - 1; seq >= 0; seq--) {
				final AbstractActivity removeCtx = (AbstractActivity) activities.get(seq);
				Logger.debug("Remmove All Activities", "remove activity id[" + removeCtx.getActivityId() + "]");
				removeCtx.runOnUiThread(new Runnable() {
					public void run() {
						removeCtx.finish();
						// The NONE transition and overridePendingTransition(0, 0) close screens
						// without animation; finishAffinity is called only from API 16.
						ResourceUtils.applyTransition("NONE", removeCtx);
						removeCtx.overridePendingTransition(0, 0);
						try {
							if (Build.VERSION.SDK_INT >= 16) {
								removeCtx.finishAffinity();
							}
						} catch (Exception e) {
						}
					}
				});
			}
		}
		taskIds.clear();
		urls.clear();
		activities.clear();
	}

	/**
	 * Pops entries from the top until one whose trimmed url equals targetUrl, then returns true.
	 * Returns false without changes when the stack has at most one entry or targetUrl is not among
	 * the urls. E.g. urls [A, B, C] with target A finish C, then B.
	 */
	public boolean clearTopTo(String targetUrl) {
		if (taskIds.size() > 1 && urls.contains(targetUrl)) {
			Logger.warn("removeClearTopActivity", targetUrl);
			for (int seq = taskIds.size() - 1; seq >= 0; seq--) {
				if (urls.get(seq).trim().equals(targetUrl)) {
					return true;
				} else {
					taskIds.remove(seq);
					urls.remove(seq);
					// The activity is read from a copy at seq; activities.remove(seq) runs last,
					// after taskIds and urls have already dropped that index.
					final Activity removeCtx = ((LinkedList<Activity>) activities.clone()).get(seq);
					if (removeCtx instanceof MainActivity) {
						// Up to API 19 a MainActivity has its web view cleared and destroyed
						// before finishing; later it is just finished. Both post to the UI thread,
						// while other activities finish on the caller's thread.
						if (Build.VERSION.SDK_INT <= 19) {
							removeCtx.runOnUiThread(new Runnable() {
								public void run() {
									try {
										if (((MainActivity) removeCtx).getOrCreateWebView() != null) {
											try {
												((MainActivity) removeCtx).getOrCreateWebView().clearHistory();
												((MainActivity) removeCtx).getOrCreateWebView().destroy();
											} catch (Exception e) {
											}
										}
										((MainActivity) removeCtx).getOrCreateWebView().removeAllViews();
										((MainActivity) removeCtx).getContentLayout().removeAllViews();
										removeCtx.finish();
									} catch (Exception exc) {
									}
								}
							});
						} else {
							removeCtx.runOnUiThread(new Runnable() {
								public void run() {
									removeCtx.finish();
								}
							});
						}
					} else {
						removeCtx.finish();
					}
					activities.remove(seq);
				}
			}
		}
		return false;
	}

	/**
	 * Dismisses the open dialog of every MainActivity on the stack and clears the activity's
	 * reference to it.
	 */
	public void dismissDialogs() {
		synchronized (activities) {
			for (Activity ctx : activities) {
				if (ctx instanceof MainActivity) {
					Dialog d = ((MainActivity) ctx).getDialog();
					if (d != null) {
						d.dismiss();
						((MainActivity) ctx).setDialog(null);
					}
				}
			}
		}
	}

	/**
	 * Replaces only the url of localCtx's entry; false when it is not on the stack.
	 */
	public boolean setUrlOf(Activity localCtx, String url) {
		boolean rtn = false;
		int idx = activities.indexOf(localCtx);
		if (idx > -1) {
			urls.set(idx, url);
			rtn = true;
		}
		return rtn;
	}

	/**
	 * Scans children from last to first and records the name of the first MPWebView found; with
	 * none, currentUrl keeps its value.
	 */
	public void recordFlipperUrl(ViewFlipper mFlipper) {
		MPWebView mpWv;
		for (int sq = mFlipper.getChildCount(); sq > 0; sq--) {
			View childView = mFlipper.getChildAt(sq - 1);
			if (childView instanceof MPWebView) {
				mpWv = (MPWebView) childView;
				setCurrentUrl(mpWv.getName());
				break;
			}
		}
	}

	/**
	 * Besides storing the url, passes it to DebugLog.logUrl.
	 */
	public void setCurrentUrl(String url) {
		currentUrl = url;
		DebugLog.logUrl(url);
	}

}
