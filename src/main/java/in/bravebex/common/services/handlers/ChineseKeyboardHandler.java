/*
 * Produces pinyin candidates through a native decoder wrapper. init loads the built-in dictionary
 * and the user dictionary path on the executor, and dismiss closes the decoder. A generation
 * counter guarded by decoderLock lets a dismiss, or a later init, cancel a load that has not yet
 * run: the background task opens the decoder only if the generation it captured is still current.
 * getCandidates searches on typed text or predicts from history, then resets the search.
 */
package in.bravebex.common.services.handlers;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.text.TextUtils;

import de.greenrobot.event.EventBus;

import in.bravebex.common.R;
import in.bravebex.common.events.CandidatesRequestEvent;
import in.bravebex.common.utils.HLog;
import in.bravebex.pinyin.PinyinNativeLibWrapper;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;

public class ChineseKeyboardHandler extends AbstractKeyboardHandler {

    public static final String logTag = ChineseKeyboardHandler.class.getSimpleName();

    private final Object decoderLock = new Object();
    /**
     * Bumped by each init and dismiss under decoderLock. Example: init sets it to 1, dismiss sets
     * it to 2 before the load runs, so the task sees 1 != 2 and does not open the decoder.
     */
    private int decoderGeneration;

    public ChineseKeyboardHandler(Context context, EventBus eventBus, ExecutorService executor) {
        super(context, eventBus, executor);
    }

    @Override
    public List<String> getCandidates(CandidatesRequestEvent event) {
        logState("Before");

        List<String> result;
        if (!TextUtils.isEmpty(event.text)) {
            // The search takes the text bytes plus the string length and returns how many choices
            // exist; getChoices then reads that range starting at 0.
            int selectNum = PinyinNativeLibWrapper.nativeImSearch(event.text.getBytes(), event.text.length());
            result = PinyinNativeLibWrapper.getChoices(0, selectNum);
        } else {
            if (event.history != null) {
                // With no typed text, predictions are made from the previous input instead.
                int choicesNum = PinyinNativeLibWrapper.nativeImGetPredictsNum(event.history);
                result = PinyinNativeLibWrapper.getPredictItems(0, choicesNum);
            } else {
                // This branch returns a fixed list without calling the decoder, logging the final
                // state or resetting the search.
                return Arrays.asList("cand1", "cand2", "cand3");
            }
        }
        logState("After");
        // The search is reset only after the results have been read.
        PinyinNativeLibWrapper.nativeImResetSearch();
        return result;
    }

    @Override
    public void init() {
        HLog.debug(logTag, "init");
        super.init();

        final int generation;
        synchronized (decoderLock) {
            // Captured under the lock so the task knows which generation it belongs to.
            generation = ++decoderGeneration;
        }
        executeTask(new Runnable() {
            public void run() {
                // The path points into the app's private files directory and is passed as bytes;
                // the file does not have to exist yet.
                String usrDictPath = context.getFileStreamPath("usr_dict.dat").getPath();
                byte[] usrDictBytes = null;

                if (usrDictPath != null) {
                    usrDictBytes = usrDictPath.getBytes();
                }

                // The raw resource is a slice of a larger file, so the decoder receives the
                // descriptor together with its start offset and length.
                AssetFileDescriptor afd = context.getResources().openRawResourceFd(R.raw.dict_pinyin);
                HLog.debug(logTag, "Dict: start=" + afd.getStartOffset() + ", length="+afd.getLength()
                        + ", fd="+afd.getParcelFileDescriptor()
                );
                synchronized (decoderLock) {
                    // Skipped when a dismiss or a newer init has bumped the generation since this
                    // task was queued.
                    if (usrDictBytes != null && generation == decoderGeneration) {
                        if(!PinyinNativeLibWrapper.nativeImOpenDecoderFd(afd.getFileDescriptor(),
                                afd.getStartOffset(), afd.getLength(), usrDictBytes)) {
                            HLog.error(logTag, "nativeImOpenDecoderFD returned false");
                        } else {
                            HLog.debug(logTag, "dictionaries are loaded");
                        }
                    }
                }
                try {
                    // The descriptor is closed whether or not the decoder was opened.
                    afd.close();
                } catch (IOException e) {
                    HLog.error(logTag, e);
                }
            }
        });

    }

    @Override
    public void dismiss() {
        HLog.debug(logTag, "dismiss");
        // Bumping the generation and closing under the same lock keeps a pending load from opening
        // the decoder between the two steps.
        synchronized (decoderLock) {
            decoderGeneration++;
            PinyinNativeLibWrapper.nativeImCloseDecoder();
        }
        super.dismiss();
    }

    private void logState(String label) {
        HLog.debug(logTag, String.format("%1$s \npyStr(false): %2$s \nfixedLen: %3$d"
                , label
                , PinyinNativeLibWrapper.nativeImGetPyStr(false)
                , PinyinNativeLibWrapper.nativeImGetFixedLen()));
    }
}
