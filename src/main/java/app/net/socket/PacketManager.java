/*
 * Converts between JSON structure descriptions and binary PacketBuffers, and keeps a table of
 * pending socket requests keyed by sequence number. convertToJson reads a received packet into a
 * JSON object by walking the "data.vo" field list, replaying a list's field entries once per
 * record. buildPacket writes the "data.dataArray" entries into a buffer of "data.length" bytes.
 * registerPacket stores each request as a six-slot list under a fresh number, the by-id getters
 * read fixed slots back, and removePacket or removePacketsByTarget drop entries. One shared
 * instance comes from getInstance.
 */
package app.net.socket;

import android.app.ProgressDialog;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

import app.request.RequestOptions;
import mobile.client.android.library.core.common.PacketBuffer;
import m.client.android.library.core.utils.Logger;
import m.client.android.library.core.view.AbstractActivity;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 소켓 요청 및 응답 정보를 담는 클래스
 * 요청 정보와, 응답정보 처리를 위한 데이터를 저장하고 전달하는 역활
 */
public class PacketManager {
    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully built instance
     * to other threads.
     */
    private static volatile PacketManager instance = null;
    /**
     * Static counter shared by all callers; it is only advanced from the synchronized
     * registerPacket, and the first registered packet gets 0.
     */
    private static Integer seqNum = 0;
    /**
     * LinkedHashMap keeps registration order, which printPacketSequence shows; the map itself is
     * not synchronized, and adds and removes go through the synchronized methods.
     */
    Map<Integer, Object> packets = null;

    private PacketManager() {
        packets = new LinkedHashMap<Integer, Object>();
    }

    private Integer nextSeqNum() {
        // Post-increment returns the current value and then advances the counter, so successive
        // calls give 0, 1, 2 and so on.
        return new Integer(seqNum++);
    }

    public static PacketManager getInstance() {
        if (instance == null) {
            synchronized (PacketManager.class) {
                if (instance == null) {
                    instance = new PacketManager();
                }
            }
        }

        return instance;
    }

    /**
     * Each vo entry is an array whose slot 0 is a type code (0 fixed string, 1 int, 2 short, 3
     * byte, 4 list count, 5 list start, 6 list end, 7 rest of packet), slot 1 a field name or
     * count width, and slot 2 a length. Fields outside a list go into the top-level object, fields
     * inside go into the current record, and finished records are collected into an array stored
     * under the list's name. Exceptions are logged, and the object built so far is returned as a
     * JSON string.
     */
    public String convertToJson(PacketBuffer packet, String structure, String encoding) throws Exception {
        // Rewinding makes parsing start at the first byte even if the buffer was already read.
        packet.rewind();
        JSONObject result = null;
        try {
            JSONObject structureObj = new JSONObject(structure);
            JSONObject dataObj = (JSONObject) structureObj.get("data");
            JSONArray vo = dataObj.getJSONArray("vo");
            JSONObject voObj = new JSONObject();
            // 파싱 도중 오류가 나면 그때까지 채워진 결과를 반환한다
            result = voObj;
            JSONArray voListObj = null;
            JSONObject vOObj = null;
            String voKey = "";
            int refFieldCount = 0;
            int currentLength = 0;
            String currentString = null;
            int currentInt = 0;
            short currentShort = 0;
            byte currentByte = 0;
            // -1 means the record count is not known yet; a type 4 entry sets it, and 0 marks an
            // empty list.
            int currentListSize = -1;
            boolean listEnd = false;
            boolean isList = false;
            // 리스트의 첫 레코드를 읽는 동안 필드 수와 레코드 길이를 센다
            boolean measureRecord = false;
            // Byte length of one record, summed only while the first record is read and then
            // reused to bound the record count.
            int listSizeField = 0;
            int tempType;
            int i = -1;
            // Number of entries from just after the list start up to the list end, used to jump
            // back for each further record.
            int v = 0;
            // The index moves both ways inside the loop: forward to skip an empty list, and back
            // by v to replay a record's fields.
            for (i = 0; i < vo.length(); i++) {
                if (measureRecord) {
                    // Counting at the top of each pass makes v include the list-end entry; with
                    // the start at 3, fields at 4 and 5 and the end at 6, v is 3 and i becomes 6 -
                    // 3 = 3, so the loop's increment resumes at field 4.
                    v++;
                }
                JSONArray array = vo.getJSONArray(i);
                tempType = array.getInt(0);
                switch (tempType) {
                    case 0: // 고정길이 문자열
                        currentLength = array.getInt(2);
                        // Exactly slot 2 bytes are consumed and the trimmed text is stored, while
                        // the full declared length, padding included, counts toward the record
                        // length.
                        currentString = packet.getStringOfLength(currentLength, encoding).trim(); // 왼쪽정렬
                        if (isList) {
                            vOObj.put(array.getString(1), currentString);
                        } else {
                            voObj.put(array.getString(1), currentString);
                        }
                        if (measureRecord) {
                            listSizeField += currentLength;
                        }
                        break;
                    case 1: // int
                        currentInt = packet.getInt();
                        if (isList) {
                            vOObj.put(array.getString(1), currentInt);
                        } else {
                            voObj.put(array.getString(1), currentInt);
                        }
                        if (measureRecord) {
                            listSizeField += 4;
                        }
                        break;
                    case 2: // short
                        currentShort = packet.getShort();
                        if (isList) {
                            vOObj.put(array.getString(1), currentShort);
                        } else {
                            voObj.put(array.getString(1), currentShort);
                        }
                        if (measureRecord) {
                            listSizeField += 2;
                        }
                        break;
                    case 3: // byte
                        currentByte = packet.getByte();
                        if (isList) {
                            vOObj.put(array.getString(1), currentByte);
                        } else {
                            voObj.put(array.getString(1), currentByte);
                        }
                        if (measureRecord) {
                            listSizeField += 1;
                        }
                        break;
                    case 4: // 리스트 크기 필드
                        // Slot 1 picks how the count is stored: 1 int, 2 short, 3 byte, 0 text of
                        // slot 2 characters parsed as a number; any other value leaves the count
                        // unchanged.
                        switch (array.getInt(1)) {
                            case 1:
                                currentListSize = packet.getInt();
                                break;
                            case 2:
                                currentListSize = packet.getShort();
                                break;
                            case 3:
                                currentListSize = packet.getByte();
                                break;
                            case 0:
                                // Non-numeric text throws NumberFormatException, which the outer
                                // catch logs before the fields read so far are returned.
                                currentListSize = Integer.parseInt(packet.getStringOfLength(
                                                array.getInt(2), encoding).trim());
                                break;
                            default:
                                break;
                        }
                        break;
                    case 5: // 리스트 시작
                        if (currentListSize == 0) {
                            // 레코드가 없으면 리스트 끝까지 건너뛴다
                            voObj.put(array.getString(1), new JSONArray());
                            currentListSize = -1;
                            // Starting from the list start, i stops on the type 6 entry (or the
                            // last entry), so the loop's increment moves past the list end; with
                            // the start at 3 and the end at 6, parsing resumes at 7.
                            while (i < vo.length() - 1 && vo.getJSONArray(i).getInt(0) != 6) {
                                i++;
                            }
                            break;
                        }
                        // When no count entry came first, currentListSize is still -1 here and the
                        // count is derived when the first record ends.
                        isList = true;
                        measureRecord = true;
                        v = 0;
                        listSizeField = 0;
                        voListObj = new JSONArray();
                        vOObj = new JSONObject();
                        voKey = array.getString(1);
                        // Slot 2 of the list-start entry is subtracted from the packet limit when
                        // the record count has to be derived.
                        refFieldCount = array.getInt(2);
                        break;
                    case 6: // 리스트 끝
                        listEnd = true;
                        break;
                    case 7: // 남은 데이터 전체
                        // tempType is reused to hold the unread byte count before the read
                        // consumes it, and that many bytes are added to the record length.
                        tempType = packet.getRemaining();
                        String tempstr = packet.getRemainingString(encoding);
                        tempstr = tempstr.trim();
                        if (isList) {
                            vOObj.put(array.getString(1), tempstr);
                        } else {
                            voObj.put(array.getString(1), tempstr);
                        }
                        if (measureRecord) {
                            listSizeField = listSizeField + tempType;
                        }
                        break;
                    default:
                        break;
                }
                if (listEnd) {
                    /**
                     * VO내의 LIST필드 값들은, vOObj VO키에 해당하는 오브젝트에 put 키 : vo명의length 필드값
                     * 값 : vo리스트의 데이터크기 listSizeField를 이용해서 vo데이터가 총 몇개인지 계산한다.
                     * v = 그전까지 voListSize 필드가 아닌 필드들의 갯수 listSizeField=리스트데이터 총 길이
                     */

                    if (currentListSize > 0) {
                        // With a known count, each list end closes one record.
                        currentListSize--;
                        /** 레코드 하나 끝 */
                        voListObj.put(vOObj);
                        vOObj = new JSONObject();
                    } else if (currentListSize < 0) {
                        // 남은 레코드수 = (전체 길이 - refFieldCount) / 한 레코드 길이 - 1
                        if (listSizeField > 0) {
                            // For a limit of 100, a slot 2 value of 20 and a 16-byte record, this
                            // gives 80 / 16 - 1 = 4 further records after the first.
                            currentListSize = ((packet.getLimit() - refFieldCount) / listSizeField) - 1;
                        } else {
                            currentListSize = 0;
                        }
                        voListObj.put(vOObj);
                        vOObj = new JSONObject();
                    }
                    if (currentListSize > 0) {
                        // 남은 레코드수는 남은 데이터에 들어갈 수 있는 레코드 수를 넘지 않는다
                        int maxRecords = listSizeField > 0 ? packet.getRemaining() / listSizeField : 0;
                        if (currentListSize > maxRecords) {
                            currentListSize = maxRecords;
                        }
                    }
                    // Once no records remain, the collected array goes into the top-level object
                    // and parsing continues after the list.
                    if (currentListSize == 0) {
                        /** 레코드 모두 끝 */
                        voObj.put(voKey, voListObj);
                        isList = false;
                        currentListSize = -1;
                    }
                    if (currentListSize > 0) {
                        // Jumps back to the list-start entry, so the loop's increment re-reads the
                        // first field of the next record.
                        i = i - v;
                    }
                    // Clearing this keeps listSizeField and v at the first record's values for
                    // every later record.
                    measureRecord = false;
                    listEnd = false;
                }
            }
        } catch (Exception e) {
            Logger.e(e);
        }
        // result already points to the top-level object before any field is read, so a failure
        // partway through the packet still returns the fields filled in so far.
        return result.toString();
    }

    /**
     * Allocates a buffer of data.length bytes, passes it the padding byte, then writes each
     * data.dataArray entry by its slot 0 type code and skips other codes. Unlike convertToJson,
     * parse and encoding errors propagate to the caller.
     */
    public PacketBuffer buildPacket(String structure, String encoding, byte paddingValue) throws Exception {
        JSONObject structureObj = new JSONObject(structure);
        JSONObject dataObj = (JSONObject) structureObj.get("data");
        JSONArray dataArray;
        PacketBuffer packet = new PacketBuffer(dataObj.getInt("length"));
        packet.setPadding(paddingValue);
        dataArray = dataObj.getJSONArray("dataArray");

        for (int i = 0; i < dataArray.length(); i++) {
            JSONArray array = dataArray.getJSONArray(i);
            switch (array.getInt(0)) {
                case 0: // 고정길이 문자열
                    // The string is written into exactly slot 2 bytes in the given charset.
                    packet.putFixedStringWithCharset(array.getString(1), array.getInt(2), encoding);
                    break;
                case 1: // int
                    packet.putInt(array.getInt(1));
                    break;
                case 2: // short
                    // Only the low 16 bits are kept, so 70000 is written as 4464.
                    packet.putShort((short) array.getInt(1));
                    break;
                case 3: // byte
                    // Only the first byte of the encoded string is written, and an empty string
                    // throws ArrayIndexOutOfBoundsException.
                    packet.putByte(array.getString(1).getBytes(encoding)[0]);
                    break;
                default:
                    break;
            }
        }
        // Rewinding leaves the position at 0, so the packet is read or sent from its first byte.
        packet.rewind();
        return packet;
    }

    /** 등록된 클래스 아이디 */
    public String getStringById(Integer seq) {
        // Slot 2 holds the class id; an unknown sequence number gives null.
        LinkedList<?> o = (LinkedList<?>) packets.get(seq);
        if (o != null) return (String) o.get(2);
        return null;
    }

    /** 응답 메시지의 target 클래스 */
    public Object getTargetById(Integer seq) {
        LinkedList<?> o = (LinkedList<?>) packets.get(seq);
        if (o != null) return o.get(5);
        return null;
    }

    /**
     * Merges the keys of every object in data.headArray into one ordered map; a key seen again
     * overwrites its value but keeps its first position. Returns null when the array is empty or
     * when the structure cannot be parsed, and the parse failure is logged.
     */
    public LinkedHashMap<String, Object> parseHeadArray(String structure) {
        LinkedHashMap<String, Object> headHashMap = null;
        try {
            JSONObject structureObj = new JSONObject(structure);
            JSONObject dataObj = (JSONObject) structureObj.get("data");
            JSONArray ja = dataObj.getJSONArray("headArray");
            int jaLeng = ja.length();
            if (jaLeng > 0) {
                headHashMap = new LinkedHashMap<String, Object>();
                for (int i = 0; i < jaLeng; i++) {
                    JSONObject jo = (JSONObject) ja.get(i);
                    Iterator<?> iterator = jo.keys();
                    while (iterator.hasNext()) {
                        String key = (String) iterator.next();
                        headHashMap.put(key, jo.get(key));
                    }
                }
            }
        } catch (Exception e) {
            Logger.e(e);
        }
        return headHashMap;
    }

    /** 등록된 콜백 정보 */
    public RequestOptions getCallbackById(Integer seq) {
        LinkedList<?> o = (LinkedList<?>) packets.get(seq);
        if (o != null) return (RequestOptions) o.get(1);
        return null;
    }

    /** 현재 PacketManager에 남아있는 요청메시지 수 */
    public int getPacketCount() {
        if (this.packets != null) return packets.size();
        return 0;
    }

    /** 부속 데이터 */
    public Object getAttachmentById(Integer seq) {
        LinkedList<?> o = (LinkedList<?>) packets.get(seq);
        if (o != null) return o.get(3);
        return null;
    }

    public void printPacketSequence() {
        StringBuffer map = new StringBuffer();
        // Keys come out in registration order, e.g. "0,1,3," after packet 2 was removed.
        Iterator<Integer> i = packets.keySet().iterator();
        while (i.hasNext()) {
            Integer key = i.next();
            map.append(key);
            map.append(",");
        }
        Logger.d("SOCKET_PACKET_MANAGER", "// CTEST Package info seq[" + map + "]");
    }

    /**
     * 소켓 패킷을 PacketManager에 등록 시키민다
     *
     * @param key
     *            - 리스너 키값
     * @param callback
     *            - 네트워크 통신결과 작업을 수행하는 콜백 인터페이스
     * @param classId
     *            - 클래스아이디 요청 클래스에서 보내진 메시지의 고유아이디
     * @param attachment
     *            - 별도의 동작을 수행할 객체
     * @param reponseTarget
     *            - 응답메시지 처리를 받기위한 클래스
     * @return
     *         register 되어진 패킷 시퀀스
     */
    public synchronized int addPacket(String key, RequestOptions callback, String classId,
                                      Object attachment, Object reponseTarget) {
        // Registers with no packet buffer, so slot 4 is null; the nested synchronized call
        // re-enters the same lock.
        return registerPacket(key, callback, classId, attachment, null, reponseTarget);
    }

    public synchronized int registerPacket(String aActionKey, RequestOptions callback, String aClassId,
                                           Object aAttachment, PacketBuffer packet, Object reponseTarget) {
        // The slot order is read by index elsewhere: 0 action key, 1 callback, 2 class id, 3
        // attachment, 4 packet, 5 response target.
        LinkedList<Object> packetInfo = new LinkedList<Object>();
        packetInfo.add(aActionKey);
        packetInfo.add(callback);
        packetInfo.add(aClassId);
        packetInfo.add(aAttachment);
        packetInfo.add(packet);
        packetInfo.add(reponseTarget);

        // This local shadows the static counter of the same name.
        Integer seqNum = nextSeqNum();
        Logger.d("SOCKET_PACKET_MANAGER", "CREATE SOCKET PACKET SEQ NUM[" + seqNum + "]");

        packets.put(seqNum, packetInfo);

        printPacketSequence();
        return seqNum;
    }

    public synchronized boolean removePacket(Integer seq) {
        // True only when an entry for that number existed.
        return (packets.remove(seq) != null);
    }

    /**
     * 동일한 타겟으로 설정된 패킷들을 모두 삭제 한다.
     *
     * @param targetId
     *            - 요청 클래스 아이디
     */
    public synchronized void removePacketsByTarget(Integer targetId) {
        Logger.d("SOCKET_PACKET_MANAGER", ">> removePacketInfoByClassId start[" + targetId + "]");
        // Matching keys are gathered first and removed after the walk, because removing from a
        // LinkedHashMap while iterating its key set makes the next iterator step throw
        // ConcurrentModificationException.
        LinkedList<Integer> collect = new LinkedList<Integer>();
        Iterator<Integer> i = packets.keySet().iterator();
        while (i.hasNext()) {
            Integer key = i.next();
            LinkedList<?> packetInfo = (LinkedList<?>) packets.get(key);
            // Each registered packet must have an AbstractActivity as its response target, or the
            // cast or the getClassId call throws here.
            AbstractActivity classInfo = (AbstractActivity) packetInfo.get(5);
            Logger.d("SOCKET_PACKET_MANAGER", ">> removePacketInfoByClassId srcId[" + targetId + "], desId["
                    + classInfo.getClassId() + "]");
            if (classInfo.getClassId() == targetId) {
                collect.add(key);
            }
        }

        /** 찾은 Packet를 제거 */
        Iterator<Integer> i2 = collect.iterator();
        while (i2.hasNext()) {
            Integer key = i2.next();
            this.removePacket(key);
            Logger.d("SOCKET_PACKET_MANAGER", ">> removePacketInfoByClassId removed!!![" + key + "]");
        }
        printPacketSequence();
    }

    /** 부속 데이터로 등록된 다이얼로그를 닫는다 */
    public void dismissDialog(Integer seq) {
        // The attachment must be a ProgressDialog or null; an unknown sequence number does
        // nothing, and dismiss failures are logged rather than thrown.
        ProgressDialog dlg = (ProgressDialog) getAttachmentById(seq);
        if (dlg != null) {
            try {
                dlg.dismiss();
            } catch (Exception e) {
                Logger.e(e);
            }
        }
    }
}
