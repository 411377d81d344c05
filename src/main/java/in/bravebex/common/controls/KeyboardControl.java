/*
 * Builds an on-screen keyboard from sprites in a texture atlas. It has three key panels (upper
 * case, lower case and symbols), a text box showing the typed text and, when audio recording is
 * permitted, a microphone button. Panel clicks arrive in onKeyClick, which edits the text box,
 * switches panels through mode, or hands the text to the listener on enter. Speech input is
 * requested over the event bus, and its results come back as SpeechResultEvent through onEvent.
 * While listening, the panels and the mic button are disabled.
 */
package in.bravebex.common.controls;

import android.Manifest;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.text.TextUtils;

import de.greenrobot.event.EventBus;

import in.bravebex.common.R;
import in.bravebex.common.components.KeyItem;
import in.bravebex.common.components.SharedTexture;
import in.bravebex.common.components.SpriteBucket;
import in.bravebex.common.events.SpeechCommandEvent;
import in.bravebex.common.events.SpeechResultEvent;
import in.bravebex.common.fragments.keyboard.KeyboardRoundedLayoutFragment;
import in.bravebex.common.framework.Utilities;
import in.bravebex.common.utils.HLog;

@Deprecated
public class KeyboardControl extends FrameLayout implements KeyboardRoundedLayoutFragment.OnKeyboardKeyClickListener {
    private static final String TAG = KeyboardControl.class.getSimpleName();

    /**
     * Read by init for both the atlas and the bitmap upload, so it has to be assigned before init
     * runs. dismiss deletes its texture.
     */
    protected SharedTexture sharedTexture;

    /**
     * Maps sprite names from keyboard.json to regions of the shared texture. Every KeyItem below
     * looks up its sprite here.
     */
    private SpriteBucket spriteBucket;

    private KeyboardRoundedLayoutFragment lowerPanel;
    private KeyboardRoundedLayoutFragment upperPanel;
    private KeyboardRoundedLayoutFragment symbolPanel;

    private TextboxControl textbox;
    private ButtonControl micButton;

    private OnKeyboardListener listener;

    /**
     * True from a mic click until a finished speech result arrives. updateState reads it to lock
     * or unlock input.
     */
    private boolean listening;
    // 0 - upper case letters, 1 - lower case letters, 2 - symbols
    private int mode;

    /**
     * Sprite used for the enter key on all three layouts.
     */
    private String enterSpriteName = "enter_key";


    public interface OnKeyboardListener {
        void onTextEntered(String text);
    }

    /**
     * Protected, so only subclasses create the keyboard. It passes null to the parent constructor.
     */
    protected KeyboardControl() {
        super(null);
    }

    @Override
    public void init() {
        super.init();

        final Resources resources = getResourcesManager().getResources();
        spriteBucket = new SpriteBucket();
        // The atlas layout is read synchronously, so that sprites can be looked up by the key
        // arrays below. The pixels are supplied later by the thread that follows.
        spriteBucket.loadAtlas(sharedTexture, Utilities.readAsset(resources.getAssets(), "keyboard.json"));

        // Decodes the keyboard image off the calling thread and hands it to the shared texture.
        // init carries on building the keys without waiting for it.
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    try {
                        final Bitmap bitmap = BitmapFactory.decodeResource(resources, R.drawable.keyboard);
                        sharedTexture.replaceBitmap(bitmap);
                    } catch (Exception ex) {
                        HLog.error("KeyboardControl", ex.toString());
                        ex.printStackTrace();
                    }
                } catch (OutOfMemoryError oom) {
                    HLog.error("KeyboardControl", oom.toString());
                    System.gc();
                }
            }
        }).start();


        // Each of the three layouts holds 40 keys. A key string is appended to the text as it is,
        // except for the command names backspace, enter, clear, switchCapLetters, switchLetters
        // and switchSymbols, which onKeyClick handles.
        KeyItem[] keyboardLayoutLower = new KeyItem[]{
                new KeyItem("q", spriteBucket.getSprite("q_key")),
                new KeyItem("w", spriteBucket.getSprite("w_key")),
                new KeyItem("e", spriteBucket.getSprite("e_key")),
                new KeyItem("r", spriteBucket.getSprite("r_key")),
                new KeyItem("t", spriteBucket.getSprite("t_key")),
                new KeyItem("y", spriteBucket.getSprite("y_key")),
                new KeyItem("u", spriteBucket.getSprite("u_key")),
                new KeyItem("i", spriteBucket.getSprite("i_key")),
                new KeyItem("o", spriteBucket.getSprite("o_key")),
                new KeyItem("p", spriteBucket.getSprite("p_key")),

                new KeyItem("a", spriteBucket.getSprite("a_key")),
                new KeyItem("s", spriteBucket.getSprite("s_key")),
                new KeyItem("d", spriteBucket.getSprite("d_key")),
                new KeyItem("f", spriteBucket.getSprite("f_key")),
                new KeyItem("g", spriteBucket.getSprite("g_key")),
                new KeyItem("h", spriteBucket.getSprite("h_key")),
                new KeyItem("j", spriteBucket.getSprite("j_key")),
                new KeyItem("k", spriteBucket.getSprite("k_key")),
                new KeyItem("l", spriteBucket.getSprite("l_key")),
                new KeyItem("/", spriteBucket.getSprite("slash_key")),
                new KeyItem(":", spriteBucket.getSprite("colon_key")),

                new KeyItem("z", spriteBucket.getSprite("z_key")),
                new KeyItem("x", spriteBucket.getSprite("x_key")),
                new KeyItem("c", spriteBucket.getSprite("c_key")),
                new KeyItem("v", spriteBucket.getSprite("v_key")),
                new KeyItem("b", spriteBucket.getSprite("b_key")),
                new KeyItem("n", spriteBucket.getSprite("n_key")),
                new KeyItem("m", spriteBucket.getSprite("m_key")),
                new KeyItem(";", spriteBucket.getSprite("semicolon_key")),
                new KeyItem("backspace", spriteBucket.getSprite("backspace_key")),

                new KeyItem("clear", spriteBucket.getSprite("clear_key")),
                new KeyItem("@", spriteBucket.getSprite("at_key")),
                new KeyItem("switchCapLetters", spriteBucket.getSprite("lower_shift_key")),
                new KeyItem(",", spriteBucket.getSprite("comma_key")),
                new KeyItem(" ", spriteBucket.getSprite("space_key")),
                new KeyItem(".", spriteBucket.getSprite("period_key")),
                new KeyItem("?", spriteBucket.getSprite("question_mark_key")),
                new KeyItem("!", spriteBucket.getSprite("exclamation_mark_key")),
                new KeyItem("switchSymbols", spriteBucket.getSprite("switch_key")),
                new KeyItem("enter", spriteBucket.getSprite(enterSpriteName)),
        };
        // Reached from either letter layout by switchSymbols. Its switchLetters key returns to the
        // lower case panel, not to upper case.
        KeyItem[] keyboardLayoutNumbers = new KeyItem[]{
                new KeyItem("1", spriteBucket.getSprite("one_key")),
                new KeyItem("2", spriteBucket.getSprite("two_key")),
                new KeyItem("3", spriteBucket.getSprite("three_key")),
                new KeyItem("4", spriteBucket.getSprite("four_key")),
                new KeyItem("5", spriteBucket.getSprite("five_key")),
                new KeyItem("6", spriteBucket.getSprite("six_key")),
                new KeyItem("7", spriteBucket.getSprite("seven_key")),
                new KeyItem("8", spriteBucket.getSprite("eight_key")),
                new KeyItem("9", spriteBucket.getSprite("nine_key")),
                new KeyItem("0", spriteBucket.getSprite("zero_key")),

                new KeyItem("@", spriteBucket.getSprite("at_key")),
                new KeyItem("$", spriteBucket.getSprite("dollar_key")),
                new KeyItem("%", spriteBucket.getSprite("percent_key")),
                new KeyItem(";", spriteBucket.getSprite("semicolon_key")),
                new KeyItem("\\", spriteBucket.getSprite("back_slash_key")),
                new KeyItem(":", spriteBucket.getSprite("colon_key")),
                new KeyItem("'", spriteBucket.getSprite("apostrophe_key")),
                new KeyItem("?", spriteBucket.getSprite("question_mark_key")),
                new KeyItem("\u00a3", spriteBucket.getSprite("pound_key")),
                new KeyItem("\u20ac", spriteBucket.getSprite("euro_key")),

                new KeyItem("[", spriteBucket.getSprite("left_bracket_key")),
                new KeyItem("]", spriteBucket.getSprite("right_bracket_key")),
                new KeyItem("(", spriteBucket.getSprite("left_parenthesis_key")),
                new KeyItem("|", spriteBucket.getSprite("pipeline_key")),
                new KeyItem(")", spriteBucket.getSprite("right_parenthesis_key")),
                new KeyItem("&", spriteBucket.getSprite("and_key")),
                new KeyItem("~", spriteBucket.getSprite("tilda_key")),
                new KeyItem("-", spriteBucket.getSprite("minus_key")),
                new KeyItem("_", spriteBucket.getSprite("underscore_key")),
                new KeyItem("backspace", spriteBucket.getSprite("backspace_key")),

                new KeyItem("clear", spriteBucket.getSprite("clear_key")),
                new KeyItem("+", spriteBucket.getSprite("plus_key")),
                new KeyItem(",", spriteBucket.getSprite("comma_key")),
                new KeyItem(".", spriteBucket.getSprite("period_key")),
                new KeyItem(" ", spriteBucket.getSprite("space_key")),
                new KeyItem("*", spriteBucket.getSprite("asterix_key")),
                new KeyItem("=", spriteBucket.getSprite("equal_key")),
                new KeyItem("#", spriteBucket.getSprite("sharp_key")),
                new KeyItem("switchLetters", spriteBucket.getSprite("switch_key")),
                new KeyItem("enter", spriteBucket.getSprite(enterSpriteName)),
        };

        // Same positions as the lower case layout. Its shift key carries switchLetters, which goes
        // back to lower case, while the lower layout's shift carries switchCapLetters.
        KeyItem[] keyboardLayoutUpper = new KeyItem[]{
                new KeyItem("Q", spriteBucket.getSprite("cap_q_key")),
                new KeyItem("W", spriteBucket.getSprite("cap_w_key")),
                new KeyItem("E", spriteBucket.getSprite("cap_e_key")),
                new KeyItem("R", spriteBucket.getSprite("cap_r_key")),
                new KeyItem("T", spriteBucket.getSprite("cap_t_key")),
                new KeyItem("Y", spriteBucket.getSprite("cap_y_key")),
                new KeyItem("U", spriteBucket.getSprite("cap_u_key")),
                new KeyItem("I", spriteBucket.getSprite("cap_i_key")),
                new KeyItem("O", spriteBucket.getSprite("cap_o_key")),
                new KeyItem("P", spriteBucket.getSprite("cap_p_key")),

                new KeyItem("A", spriteBucket.getSprite("cap_a_key")),
                new KeyItem("S", spriteBucket.getSprite("cap_s_key")),
                new KeyItem("D", spriteBucket.getSprite("cap_d_key")),
                new KeyItem("F", spriteBucket.getSprite("cap_f_key")),
                new KeyItem("G", spriteBucket.getSprite("cap_g_key")),
                new KeyItem("H", spriteBucket.getSprite("cap_h_key")),
                new KeyItem("J", spriteBucket.getSprite("cap_j_key")),
                new KeyItem("K", spriteBucket.getSprite("cap_k_key")),
                new KeyItem("L", spriteBucket.getSprite("cap_l_key")),
                new KeyItem("/", spriteBucket.getSprite("slash_key")),
                new KeyItem(":", spriteBucket.getSprite("colon_key")),

                new KeyItem("Z", spriteBucket.getSprite("cap_z_key")),
                new KeyItem("X", spriteBucket.getSprite("cap_x_key")),
                new KeyItem("C", spriteBucket.getSprite("cap_c_key")),
                new KeyItem("V", spriteBucket.getSprite("cap_v_key")),
                new KeyItem("B", spriteBucket.getSprite("cap_b_key")),
                new KeyItem("N", spriteBucket.getSprite("cap_n_key")),
                new KeyItem("M", spriteBucket.getSprite("cap_m_key")),
                new KeyItem(";", spriteBucket.getSprite("semicolon_key")),
                new KeyItem("backspace", spriteBucket.getSprite("backspace_key")),

                new KeyItem("clear", spriteBucket.getSprite("clear_key")),
                new KeyItem("@", spriteBucket.getSprite("at_key")),
                new KeyItem("switchLetters", spriteBucket.getSprite("upper_shift_key")),
                new KeyItem(",", spriteBucket.getSprite("comma_key")),
                new KeyItem(" ", spriteBucket.getSprite("space_key")),
                new KeyItem(".", spriteBucket.getSprite("period_key")),
                new KeyItem("?", spriteBucket.getSprite("question_mark_key")),
                new KeyItem("!", spriteBucket.getSprite("exclamation_mark_key")),
                new KeyItem("switchSymbols", spriteBucket.getSprite("switch_key")),
                new KeyItem("enter", spriteBucket.getSprite(enterSpriteName)),
        };


        // Only the panel whose number equals mode starts visible. Because mode still has its
        // default of 0, that is the upper case panel.
        lowerPanel = new KeyboardRoundedLayoutFragment();
        lowerPanel.setVisible(mode == 1);
        lowerPanel.setKeys(keyboardLayoutLower, 10);
        lowerPanel.setOnKeyboardKeyClickListener(this);
        lowerPanel.setVisible(mode == 1);

        upperPanel = new KeyboardRoundedLayoutFragment();
        upperPanel.setVisible(mode == 0);
        upperPanel.setKeys(keyboardLayoutUpper, 10);
        upperPanel.setOnKeyboardKeyClickListener(this);
        upperPanel.setVisible(mode == 0);

        symbolPanel = new KeyboardRoundedLayoutFragment();
        symbolPanel.setVisible(mode == 2);
        symbolPanel.setKeys(keyboardLayoutNumbers, 10);
        symbolPanel.setOnKeyboardKeyClickListener(this);
        symbolPanel.setVisible(mode == 2);

        addControl(lowerPanel);
        addControl(upperPanel);
        addControl(symbolPanel);

        // The mic button is created only when RECORD_AUDIO is granted, which is why updateState
        // checks micButton for null.
        if (getResourcesManager().checkPermission(Manifest.permission.RECORD_AUDIO, true)) {
            Bitmap bitmap = BitmapFactory.decodeResource(resources, R.drawable.mic_key);
            micButton = new ButtonControl();
            micButton.setBitmaps(bitmap, null);
            bitmap.recycle();

            micButton.setPosition(9f, -5.2f, 0f);
            micButton.setPivot(0.5f, 0.5f);
            micButton.setSize(2f, 2f);
            micButton.setFocusedScale(1.4f);
            // Shows the listening text and locks the keys and the mic before posting
            // SpeechCommandEvent(2). The recognised text comes back through onEvent.
            micButton.setOnClickListener(new OnControlClick() {
                @Override
                public void click(Control host) {
                    textbox.setText(resources.getString(R.string.speech_listening));
                    listening = true;
                    updateState();

                    EventBus.getDefault().post(new SpeechCommandEvent(2));
                }
            });
            addControl(micButton);
        }

        // The text box must exist before updateState runs, since updateState sets its colours and
        // also needs all three panels.
        textbox = new TextboxControl();
        textbox.setPivot(0f, 0.5f);
        textbox.setPosition(-10f, -5.2f, 0f);
        textbox.setSize(17.5f, 2f);
        textbox.setText("");
        textbox.setCentered();
        textbox.setTextColor(Color.WHITE);
        updateState();
        addControl(textbox);

    }

    /**
     * Applies listening to the UI. While listening, the border is transparent, the text is grey,
     * and the mic and all panels are disabled. Otherwise the border is red, the text is white, and
     * everything is enabled. It needs textbox and the panels, so it works only after init.
     */
    private void updateState() {
        if (listening) {
            textbox.setBorderColor(Color.TRANSPARENT);
            textbox.setTextColor(0xFFAAAAAA);

            if (micButton != null) {
                micButton.setFocusable(false);
                micButton.setClickable(false);
            }
        } else {
            textbox.setBorderColor(Color.RED);
            textbox.setTextColor(Color.WHITE);

            if (micButton != null) {
                micButton.setFocusable(true);
                micButton.setClickable(true);
            }
        }
        lowerPanel.setClickEnabled(! listening);
        upperPanel.setClickEnabled(! listening);
        symbolPanel.setClickEnabled(! listening);
    }

    /**
     * The null checks allow calls before init. Exactly one panel is visible for mode 0, 1 or 2,
     * and none for any other value.
     */
    private void updatePanelVisibility() {
        if (upperPanel != null) {
            upperPanel.setVisible(mode == 0);
        }
        if (lowerPanel != null) {
            lowerPanel.setVisible(mode == 1);
        }
        if (symbolPanel != null) {
            symbolPanel.setVisible(mode == 2);
        }
    }

    @Override
    public void onKeyClick(KeyItem keyItem) {
        HLog.debug(TAG, "onKeyClicked: " + keyItem.key);

        // Keys are dropped while a speech result is pending, on top of the panels being disabled
        // by updateState.
        if (listening) return;

        // Command names are checked first. Any other key string, including a space, is appended,
        // so text "ab" plus key "c" gives "abc".
        if (keyItem.key.equals("backspace")) {
            textbox.removeLastChar();
        } else if (keyItem.key.equals("enter")) {
            if (listener != null) {
                // Enter hands the current text to the listener without clearing the box. With no
                // listener set, it does nothing.
                listener.onTextEntered(textbox.getText());
            }
        } else if (keyItem.key.equals("clear")) {
            textbox.setText("");

        } else if (keyItem.key.equals("switchCapLetters")) {
            mode = 0;
            updatePanelVisibility();
        } else if (keyItem.key.equals("switchLetters")) {
            mode = 1;
            updatePanelVisibility();
        } else if (keyItem.key.equals("switchSymbols")) {
            mode = 2;
            updatePanelVisibility();
        } else {
            textbox.setText(textbox.getText() + keyItem.key);
        }
    }

    /**
     * A partial result replaces the text only when it is non-empty, so a blank partial keeps the
     * previous text. A finished result always replaces it, turns null or empty into "" and unlocks
     * input.
     */
    public void onEvent(SpeechResultEvent event) {

        if (event.finished) {
            textbox.setText(TextUtils.isEmpty(event.text) ? "" : event.text);

            listening = false;
            updateState();
        } else {
            if (!TextUtils.isEmpty(event.text)) {
                textbox.setText(event.text);
            }
        }

    }


    @Override
    public void dismiss() {
        // Deletes the GL texture behind the atlas before the children are dismissed. The field is
        // then cleared so that a repeated dismiss skips the delete.
        if (sharedTexture != null){
            sharedTexture.deleteTexture();
        }
        sharedTexture = null;
        super.dismiss();
    }
}
