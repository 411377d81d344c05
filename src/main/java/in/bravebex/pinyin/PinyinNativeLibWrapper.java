/*
 * Exposes the native pinyin decoder as static JNI methods and adds two helpers that gather indexed
 * results into lists. Open, search, choice, prediction and user-dictionary sync calls all act on
 * the library's own state rather than on any Java object. The library is loaded once when the
 * class initialises. Because a load failure is only logged, the class still loads, but any later
 * native call then throws UnsatisfiedLinkError.
 */
package in.bravebex.pinyin;

import android.util.Log;

import java.io.FileDescriptor;
import java.util.ArrayList;
import java.util.List;

public class PinyinNativeLibWrapper {
    public static final String TAG = PinyinNativeLibWrapper.class.getSimpleName();

    static {
        try {
            Log.d(TAG, "Load library jni_pinyinime");
            // If this fails, the catch logs it and does not rethrow, so the failure surfaces at
            // the first native call.
            System.loadLibrary("jni_pinyinime");
        } catch (UnsatisfiedLinkError exc) {
            Log.e(TAG, "Could not load jni_pinyinime natives", exc);
        }
    }

    /**
     * Opens the decoder from part of a file given by descriptor, offset and length, while the
     * other open variant takes the system dictionary as a byte array.
     */
    public static native boolean nativeImOpenDecoderFd(FileDescriptor fd,
                                                       long startOffset, long length, byte[] userDict);

    public static native boolean nativeImOpenDecoder(byte[] sysDict, byte[] userDict);

    public static native int nativeImSearch(byte[] pinyin, int len);

    public static native int nativeImDelSearch(int pos,
                                               boolean is_pos_in_splid, boolean clear_fixed_this_step);

    public static native void nativeImResetSearch();

    public static native String nativeImGetPyStr(boolean decoded);
    public static native int nativeImGetPyStrLen(boolean decoded);

    public static native int[] nativeImGetSplStart();

    public static native int nativeImChoose(int choice_id);
    public static native int nativeImCancelLastChoice();
    public static native int nativeImGetFixedLen();

    public static native boolean nativeImCancelInput();
    public static native int nativeImAddLetter(byte sKey);

    public static native String nativeImGetChoice(int choiceId);

    public static native String nativeImGetPredictItem(int pos);

    public static native int nativeImGetPredictsNum(String fixedStr);

    public static native boolean nativeImFlushCache();

    // Sync operations

    public static native int nativeSyncGetCapacity();

    public static native String nativeSyncUserDict(byte[] userDict, String cachePath);

    public static native int nativeSyncGetTotalCount();

    public static native int nativeSyncPutLemmas(String sLemmas);

    public static native String nativeSyncGetLemmas();

    public static native int nativeSyncGetLastCount();

    public static native boolean nativeSyncClearLastGot();

    public static native boolean nativeSyncFinish();

    public static native boolean nativeImCloseDecoder();
    public static native void nativeImSetMaxLens(int maxSpsLen, int MaxHzsLen);

    // Collects count choices starting at index start.
    public static List<String> getChoices(int start, int count) {
        List<String> ccList = new ArrayList<>();
        // Indices run from start to start + count − 1, so start 5 and count 3 fetch choices 5, 6
        // and 7; a count of zero or less, or a sum that overflows to negative, returns an empty
        // list.
        for (int i = start; i < start + count; i++)
            ccList.add(nativeImGetChoice(i));
        return ccList;
    }

    // Collects count prediction items starting at index start.
    public static List<String> getPredictItems(int start, int count) {
        List<String> pdList = new ArrayList<>();
        for (int i = start; i < start + count; i++) {
            // This makes one native call per index, as getChoices does, so the list holds whatever
            // each call returns, nulls included.
            pdList.add(nativeImGetPredictItem(i));
        }
        return pdList;
    }
}
