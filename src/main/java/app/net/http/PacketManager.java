/*
 * Tracks in-flight requests under increasing sequence numbers; each entry is a five-slot list of
 * target, request options, encoding, dialog and activity, and each getter reads back one slot by
 * index. addPacket, removePacket and clearAll are synchronized on the singleton, while the
 * getters, logPacketSeqs and dismissDialogs read the map without that lock. clearAll dismisses
 * every stored dialog before emptying the map and resets the counter, so sequence numbers start
 * again at 0 after it.
 */
package app.net.http;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

import app.request.RequestOptions;
import client.android.library.core.managers.ActivityStack;
import m.client.android.library.core.utils.LoadingDialog;
import m.client.android.library.core.utils.Logger;

public class PacketManager {
  /**
   * volatile is needed for the double-checked locking in getInstance, so another thread never sees
   * a reference to a half-built instance.
   */
  private static volatile PacketManager instance;

  /**
   * Shared by all callers; advanced only through nextSeqNum inside synchronized addPacket and
   * reset in clearAll. Example: three addPacket calls yield 0, 1, 2, and after clearAll the next
   * one yields 0 again.
   */
  private static Integer counter = 0;

  /**
   * <pre>
   * LinkedList {
   *   0: targetServer: String
   *   1: network: RequestOptions - ref) PacketManager.addPacket
   *   2: encoding: String
   *   3: dialog: android.app.ProgressDialog ... 
   *   4: activity: android.app.Activity
   * }
   * </pre>
   */
  Map<Integer, Object> packets = null;

  private PacketManager() {
    // Insertion order is kept, so logPacketSeqs and dismissDialogs walk packets from oldest to
    // newest.
    this.packets = new LinkedHashMap<Integer, Object>();
  }

  /**
   * Post-increment hands back the old value: with counter at 4 this returns 4 and leaves 5.
   */
  private Integer nextSeqNum() {
    // return the current counter value and increment the counter
    return PacketManager.counter++;
  }

  public static PacketManager getInstance() {
    // The first check skips locking once the instance exists; the second, inside the lock, stops
    // two racing threads from each creating one.
    if (instance == null) {
      synchronized (PacketManager.class) {
        if (instance == null) {
          instance = new PacketManager();
        }
      }
    }
    return instance;
  }

  public synchronized void clearAll() {
    // Dialogs are reachable only through the map, so they must be dismissed before it is cleared.
    dismissDialogs();
    packets.clear();

    PacketManager.counter = 0;
  }

  public String getEncoding(Integer seqNum) {
    // Null when the sequence number was never added or has been removed.
    LinkedList<Object> values = (LinkedList<Object>) packets.get(seqNum);
    if (values != null) {
      return (String) values.get(2);
    }

    return null;
  }

  public Object getActivity(Integer seqNum) {
    LinkedList<Object> values = (LinkedList<Object>) packets.get(seqNum);
    if (values != null) {
      // The activity is returned only while ActivityStack reports a non-empty URL for it;
      // otherwise the caller gets null.
      String target = ActivityStack.getInstance().getUrlOf((Activity) values.get(4));
      if (target != null && target.length() > 0) {
        return values.get(4);
      }
    }

    return null;
  }

  public RequestOptions getNetwork(Integer seqNum) {
    LinkedList<Object> values = (LinkedList<Object>) packets.get(seqNum);
    if (values != null) {
      return (RequestOptions) values.get(1);
    }

    return null;
  }

  /**
   * get request target
   */
  public Object getRequestTarget(Integer seqNum) {
    LinkedList<Object> values = (LinkedList<Object>) packets.get(seqNum);
    if (values != null) {
      return values.get(0);
    }

    return null;
  }

  public void logPacketSeqs() {
    StringBuffer buf = new StringBuffer();
    for (Integer key : packets.keySet()) {
      buf.append(key).append(",");
    }

    // Example: with packets 0 and 2 pending, the logged sequence is "0,2,".
    Logger.d("HHTTP_PACKET_MANAGER", "// SOCKET Packet info seq[" + buf + "]");
  }

  /**
   * add packet to manager
   * 
   * @param targetServer
   *          : request target
   * @param encoding
   *          : request data encoding
   * @param dialog
   *          : loading dialog
   * @param activity
   *          : activity (parent)
   * @return : seqNum
   */
  public synchronized int addPacket(String targetServer, RequestOptions network, String encoding, Object dialog,
      Object activity) {
    LinkedList<Object> list = new LinkedList<Object>();
    list.add(targetServer); // ref) getRequestTarget()
    list.add(network); // ref) getNetwork()
    list.add(encoding); // ref) getEncoding()
    list.add(dialog); // ref) dismissDialogs()
    list.add(activity); // ref) getActivity()

    // Taken while holding the lock, so two concurrent adds never receive the same number.
    Integer seqNum = nextSeqNum();
    Logger.d("HHTTP_PACKET_MANAGER", "CREATE HTTP PACKET SEQ NUM[" + seqNum + "]");

    packets.put(seqNum, list);

    logPacketSeqs();

    return seqNum;
  }

  /**
   * dismiss all loading dialogs
   */
  public void dismissDialogs() {
    LinkedList<ProgressDialog> dialogs = new LinkedList<ProgressDialog>();
    for (Integer key : packets.keySet()) {
      LinkedList<Object> values = (LinkedList<Object>) packets.get(key);
      if (values != null) {
        // Slot 3 is filled by addPacket's dialog argument.
        Object obj = values.get(3); // dialog
        if (obj != null) {
          Dialog dialog = null;
          // Only ProgressDialog and LoadingDialog instances are dismissed; any other object in
          // this slot is ignored.
          if (obj instanceof ProgressDialog) {
            dialog = (ProgressDialog) obj;
          }
          else if (obj instanceof LoadingDialog) {
            dialog = (LoadingDialog) obj;
          }

          if (dialog != null) {
            // A failure on one dialog is logged and the loop continues with the rest.
            try {
              dialog.dismiss();
            }
            catch (Exception ex) {
              Logger.e(ex);
            }
          }
        }
      }
    }
  }

  public synchronized boolean removePacket(Integer seqNum) {
    // True only if the entry existed; the entry's dialog is not dismissed here.
    return packets.remove(seqNum) != null;
  }
}
