/*
 * Composes a comment of at most 140 characters from typed or spoken input, an emotion choice and
 * the signed-in profile shown in a header. Text from the input control callbacks and from
 * SpeechResultEvent all goes through updateComment. That method truncates the text, refreshes the
 * counter and fades the Clear and Submit buttons in or out. Submit hands the text and the selected
 * emotion to OnCommentComposedListener and sets closeRequested, which onUpdate turns into dismiss.
 * The header is filled by bindProfile only once an AuthenticatedEvent with status 1 has arrived
 * and the header view has been inflated, in either order. Events reach the scene only between
 * onStart and onStop.
 */
package in.bravebex.youtube.scenes;

import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.bravebex.video.components.ImageLoaderByViewId;

import de.greenrobot.event.EventBus;

import in.bravebex.common.controls.Control;
import in.bravebex.common.controls.OnControlClick;
import in.bravebex.common.controls.OnControlFocus;
import in.bravebex.common.controls.RectangleControl;
import in.bravebex.common.controls.TextboxControl;
import in.bravebex.common.controls.ViewControl;
import in.bravebex.common.controls.keyboard.UserInputControl;
import in.bravebex.common.framework.ActionsScene;
import in.bravebex.common.framework.ResourcesManager;
import in.bravebex.common.framework.SceneManager;
import in.bravebex.common.framework.SoundManager;
import in.bravebex.common.utils.HLog;
import in.bravebex.social.events.AuthenticatedEvent;
import in.bravebex.social.fragments.EmotionsFragment;
import in.bravebex.social.model.ProfileItem;
import in.bravebex.social.views.CircleImageView;
import in.bravebex.video.R;
import in.bravebex.youtube.events.SpeechResultEvent;

import java.util.ArrayList;

public class NewCommentScene extends ActionsScene implements UserInputControl.UserInputListener {
  /**
   * Receives the final comment text and the emotion chosen when Submit is clicked.
   */
  public interface OnCommentComposedListener {
    void onCommentComposed(String comment, String emotion);
  }
  protected final EventBus eventBus = EventBus.getDefault();

  private UserInputControl userInput;
  /**
   * Set by the close strip and by Submit, and consumed in onUpdate.
   */
  private boolean closeRequested = false;
  private String charsLeftFormat = null;
  private TextboxControl charsLeftText = null;
  private ViewControl clearButton = null;
  private ViewControl submitButton = null;
  private CircleImageView avatarView = null;
  private TextboxControl commentText = null;
  private TextView fullNameView = null;
  private ViewControl headerView;
  private ViewControl hintControl = null;
  private TextView hintTextView = null;
  /**
   * Stays null until an AuthenticatedEvent with status 1 arrives.
   */
  private ProfileItem profile = null;
  private OnCommentComposedListener composedListener = null;
  private EmotionsFragment emotionsFragment;
  private ImageLoaderByViewId avatarLoader;

  public NewCommentScene(final SceneManager sceneManager,
                        final ResourcesManager resourcesManager,
                        final SoundManager soundManager) {
    super(sceneManager, resourcesManager, soundManager);
    setSize(21, 18);
    // The loader targets the view with id R.id.image inside the header and requests 256x256
    // images.
    avatarLoader = new ImageLoaderByViewId(resourcesManager, R.id.image);
    avatarLoader.setTargetWidth(256);
    avatarLoader.setTargetHeight(256);
  }

  public void setComposedListener(OnCommentComposedListener listener) {
    composedListener = listener;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    setRangeY((float) Math.PI/2);
    setRangeX(PI2);
    setRangeZ(PI2);
    float w = getWidth();
    float h = getHeight();
    float hw = w / 2;
    float hh = h / 2;

    RectangleControl rectBackground = addRectangle(-hw, -hh, 0.2f, w, h);
    rectBackground.setClickable(true);
    // Consumes clicks on the panel so they do not reach the close area.
    rectBackground.setOnClickListener(new OnControlClick() {
      @Override
      public void click(Control control) {
      }
    });

    RectangleControl rectClose = addRectangle(-hw, rectBackground.getBottom() + 0.3f, 0.2f, w, 3);
    rectClose.setAutoClick(true);
    rectClose.setOnClickListener(new OnControlClick() {
      @Override
      public void click(Control control) {
        closeRequested = true;
      }
    });
    // Places the label at the vertical centre of the close strip.
    Control backLabel = addTextBox(0, rectClose.getTop() + rectClose.getHeight() / 2, 0.8f, getString(R.string.click_to_close));
    backLabel.setClickable(false);
    backLabel.setFocusable(false);
    float inputHeight = 1.3f;
    // The buttons row sits 2.6 units above the panel's bottom edge: the input height plus a 1.3
    // margin.
    float buttonsTop = rectBackground.getBottom() - inputHeight - 1.3f;

    commentText = new TextboxControl();
    commentText.setPivot(0, 0.5f);
    commentText.setTextColor(0xffffffff);
    commentText.setBorderColor(0xfff68a1f);
    // The box is 3 units below the panel top (the 4.5-unit header minus 1.5) and is vertically
    // centred there by its 0.5 pivot.
    commentText.setPosition(-hw + 4.5f, rectBackground.getTop() + 4.5f - 1.5f, -0.2f);
    commentText.setSize(w - 10, 1);
    addControl(commentText);

    charsLeftFormat = getString(R.string.chars_left);
    // The (1, 0) pivot set next right-aligns the counter at hw - 0.5 in the panel's top-right
    // corner.
    charsLeftText = addTextBox(hw - 0.5f, rectBackground.getTop() + 0.9f, 1, String.format(charsLeftFormat, getRemainingChars()));
    charsLeftText.setPivot(1, 0);


    clearButton = addButton(hw - 1, rectBackground.getTop() + 4.5f - 2.2f, 3.5f, 1, 14, getString(R.string.clear_button), R.drawable.button_dark_background, ACTION_CLEAR);
    clearButton.setPivot(1, 0);
    clearButton.setSortIndex(10);
    // Both buttons start transparent, and only updateComment raises their alpha.
    clearButton.setAlpha(0.0f);
    submitButton = addButton(0, buttonsTop + 0.5f, 6, 1.4f, 18, getString(R.string.submit_button), R.drawable.button_orange_background, ACTION_SUBMIT);
    submitButton.setPivot(0.5f, 0.5f);
    submitButton.setAlpha(0.0f);

    userInput = new UserInputControl(getResourcesManager(), eventBus);
    userInput.setPosition(0, 1.4f, 0);
    userInput.setSpeechEnabled(true);
    userInput.setSortIndex(50);
    userInput.setListener(this);
    userInput.setScale(0.8f);
    addControl(userInput);

    emotionsFragment = new EmotionsFragment(getSceneManager(), getResourcesManager(), getSoundManager());
    emotionsFragment.setSize(w, 1.6f);
    // The emotion strip sits directly under the 4.5-unit header.
    emotionsFragment.setPosition(-hw, rectBackground.getTop() + 4.5f, -0.2f);
    emotionsFragment.setSortIndex(50);
    emotionsFragment.setHintSize(2.6f, 1.2f);
    emotionsFragment.setHintTextSize(18);

    addControl(emotionsFragment);

    headerView = new ViewControl(getResourcesManager());
    headerView.setLayoutId(R.layout.compose_message_header);
    headerView.setFixedSize(w, 4.5f);
    headerView.setPivot(0, 0);
    headerView.setPosition(-hw, rectBackground.getTop(), 0);

    headerView.setInflateListener(new ViewControl.OnViewInflateListener() {
      @Override
      public void onViewInflated(@NonNull View view) {
        avatarView = (CircleImageView)view.findViewById(R.id.image);
        fullNameView = (TextView)view.findViewById(R.id.fullName);
        // Binding here covers a profile that arrived before the header was inflated.
        bindProfile();
      }
    });
    addControl(headerView);

    hintControl = createHintControl();
    // The hint starts transparent until showHint is called.
    hintControl.setAlpha(0);
  }

  private static final int ACTION_CLEAR = 0;
  private static final int ACTION_SUBMIT = 1;

  /**
   * forceEmpty marks a failed speech result. The text is shown grey with no border, the counter is
   * reset to the full 140 and both buttons are hidden. For example, 150 characters with forceEmpty
   * false are cut to 140, the counter shows 0 and both buttons appear.
   */
  public void updateComment(String text, boolean forceEmpty) {
    boolean hasError = forceEmpty;
    commentText.setTextColor(forceEmpty ? 0xffaaaaaa : 0xffffffff);
    commentText.setBorderColor(forceEmpty ? 0x0 :0xfff68a1f);

    // Null becomes "" so the length checks below cannot throw.
    if (TextUtils.isEmpty(text)) {
      text = "";
    }
    final int maxChars = 140;
    if (text.length() > maxChars) {
      text = text.substring(0, 140);
    }
    commentText.setText(text);
    // getRemainingChars reads commentText, so this must run after the setText above.
    charsLeftText.setText(String.format(charsLeftFormat, hasError ? maxChars : getRemainingChars()));

    // Clear hides for empty text, but Submit stays visible; whether Submit is clickable is decided
    // in updateSubmitState when it gains or loses focus.
    clearButton.setAlpha(hasError || TextUtils.isEmpty(text) ? 0 : 1);
    submitButton.setAlpha(hasError ? 0 : 1);
  }

  private int getRemainingChars() {
    // Counts against the text already in the box; max keeps the count from going below 0.
    return Math.max(0, 140 - commentText.getText().length());
  }


  private void bindProfile() {
    // This is called both from the header's inflate listener and from the AuthenticatedEvent
    // handler, so whichever comes second does the binding.
    if (profile == null || headerView == null || avatarView == null || fullNameView == null) {
      return;
    }
    fullNameView.setText(profile.getUsername());
    avatarLoader.load(headerView, profile.getAvatarUrl());
    headerView.requestInflate();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }

  @Override
  public void onStart() {
    super.onStart();
    try {
      eventBus.registerSticky(this);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  public void onStop() {
    try {
      eventBus.unregister(this);
    } catch (Exception e) {
      e.printStackTrace();
    }
    super.onStop();
  }

  public void onEvent(final SpeechResultEvent event) {
    // A failed recognition is still shown, but greyed out through forceEmpty.
    updateComment(event.getText(), !event.isSuccess());
  }

  public void onEvent(final AuthenticatedEvent event) {
    // Statuses other than 1 leave the profile unchanged.
    if (event.getStatus() == 1) {
      profile = event.getProfile();
      bindProfile();
    }
  }

  @Override
  public void onUpdate(long ticks) {
    super.onUpdate(ticks);
    if (closeRequested) {
      closeRequested = false;
      dismiss();
    }
  }

  @Override
  protected ArrayList<ActionItem> getActions() {
    ArrayList<ActionItem> actions = new ArrayList<ActionItem>();
    actions.add(new ActionItem(0,
        R.drawable.back_normal, R.drawable.back_pressed,
        getString(R.string.actionbar_back)));
    return actions;
  }

  @Override
  public void onActionClicked(final int actionId) {
    super.onActionClicked(actionId);
    switch (actionId) {
      case 0:
        dismiss();
        return;
    }
  }

  private TextboxControl addTextBox(float x, float y, float h, final String label) {
    TextboxControl textBox = new TextboxControl();
    textBox.setPivot(0.5f, 0.5f);
    textBox.setSize(0, h);
    textBox.setTextColor(0xffffffff);
    textBox.setAutoWidth(true);
    textBox.setCentered();
    textBox.setPosition(x, y, 0);
    textBox.setText(label);
    textBox.setDisableWhenTransparent(true);
    addControl(textBox);
    return textBox;
  }
  private RectangleControl addRectangle(float x, float y, float z, float w, float h) {
    RectangleControl rect = new RectangleControl();
    rect.setPosition(x, y, z);
    rect.setPivot(0, 0);
    rect.setSize(w, h);
    rect.setColor(0.12f, 0.12f, 0.12f);
    rect.setAlpha(0.7f);
    rect.setAutoClick(false);
    rect.setDisableWhenTransparent(true);
    addControl(rect);
    return rect;
  }

  /**
   * Builds a button from the simple_button layout. Its uid stores the action id that handleAction
   * and updateSubmitState switch on. The isHighlighted checks make repeated focus events of the
   * same kind do nothing.
   */
  private ViewControl addButton(float x, float y, float w, float h, final float textSize, final String label, final @DrawableRes int backgroundRes, int uid) {
    final ViewControl myControl = new ViewControl(getResourcesManager());
    myControl.setPivot(0, 0);
    myControl.setFixedSize(w, h);
    myControl.setPosition(x, y, 0);
    myControl.setUid(uid);

    myControl.setLayoutId(R.layout.simple_button);
    myControl.setInflateListener(new ViewControl.OnViewInflateListener() {
      @Override
      public void onViewInflated(@NonNull View view) {
        view.setBackgroundResource(backgroundRes);
        TextView textView = (TextView)view.findViewById(R.id.title);
        textView.setText(label);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        myControl.requestInflate();
      }
    });

    myControl.setOnClickListener(new OnControlClick() {
      @Override
      public void click(Control control) {
        handleAction(control);
      }
    });
    myControl.setOnFocusListener(new OnControlFocus() {
      @Override
      public void onFocusGained(Control control) {
        if (!myControl.isHighlighted()) {
          myControl.setHighlighted(true);
          myControl.requestInflate();
          updateSubmitState(control, true);
        }
      }

      @Override
      public void onFocusLost(Control control) {
        if (myControl.isHighlighted()) {
          myControl.setHighlighted(false);
          myControl.requestInflate();
          updateSubmitState(control, false);
        }
      }
    });
    myControl.requestInflate();
    myControl.setDisableWhenTransparent(true);
    addControl(myControl);
    return myControl;
  }

  /**
   * Only the Submit uid is handled. Text shorter than 2 characters makes Submit unclickable and,
   * while it has focus, shows a hint above it. For example, "a" shows the hint and blocks clicks,
   * and "ok" hides the hint and allows them. Losing focus always hides the hint but still
   * recomputes clickability.
   */
  private void updateSubmitState(Control control, boolean focus) {
    switch ((int) control.getUid()) {
      case ACTION_SUBMIT:
        boolean hasError = true;
        String hintMessage = null;
        String text = commentText.getText();
        if (!TextUtils.isEmpty(text) && text.length() >= 2) {
          hasError = false;
        } else {
          hintMessage = getString(R.string.hint_short_comment);
        }
        if (focus && !TextUtils.isEmpty(hintMessage)) {
          showHint(control, hintMessage);
        } else {
          hideHint();
        }
        control.setClickable(!hasError);
        break;
    }
  }

  private void handleAction(Control control) {
    HLog.debug(getClass().getSimpleName(), "actionClick: "+control.getUid());
    switch ((int) control.getUid()) {
      case ACTION_CLEAR:
        updateComment("", false);
        userInput.refreshPresenter();
        break;
      case ACTION_SUBMIT:
        if (composedListener != null) {
          // The text passed on is the truncated text in commentText, not the input control's raw
          // text.
          composedListener.onCommentComposed(commentText.getText(), emotionsFragment.getSelectedEmotion());
        }
        // Closing is left to onUpdate, which runs after the listener has returned.
        closeRequested = true;
        break;
    }
  }

  @Override
  public void onTextChanged(String text) {
    updateComment(text, false);
  }

  @Override
  public void onTextCommitted(String text) {
    // A commit is handled exactly like a text change.
    updateComment(text, false);
  }

  /**
   * Builds the hint bubble. Its uid of -1 matches neither action case, and its (0.5, 1) pivot
   * makes showHint's position its bottom centre.
   */
  private ViewControl createHintControl() {
    final ViewControl myControl = new ViewControl(getResourcesManager());
    myControl.setPivot(0.5f, 1);
    myControl.setFixedSize(0, 1.2f);
    myControl.setUid(-1);

    myControl.setLayoutId(in.bravebex.social.R.layout.simple_button);
    myControl.setInflateListener(new ViewControl.OnViewInflateListener() {
      @Override
      public void onViewInflated(@NonNull View view) {
        view.setBackgroundResource(in.bravebex.social.R.drawable.emotion_hint_background);
        hintTextView = (TextView)view.findViewById(in.bravebex.social.R.id.title);
        hintTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 18);
        myControl.requestInflate();
      }
    });
    myControl.requestInflate();
    myControl.setDisableWhenTransparent(true);
    addControl(myControl);
    return myControl;
  }

  private void showHint(Control control, String text) {
    // Calls made before the hint layout has inflated and set hintTextView do nothing.
    if (hintControl == null || hintTextView == null) {
      return;
    }
    hintTextView.setText(text);
    hintControl.requestInflate();
    hintControl.setVisible(true);
    // Alpha is reset to 0 with a target of 1, so every showing starts from transparent.
    hintControl.setAlpha(0);
    hintControl.setTargetAlpha(1);
    // With Submit's 0.5 pivot, the bubble is centred horizontally on the button and its bottom
    // sits at the button's top.
    hintControl.setPosition(control.getX(), control.getTop(), 0);
  }

  private void hideHint() {
    if (hintControl != null) {
      hintControl.setAlpha(0);
      hintControl.setVisible(false);
    }
  }
}
