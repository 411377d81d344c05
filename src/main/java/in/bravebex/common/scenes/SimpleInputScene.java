/*
 * Base scene for entering one line of text: a dimmed backdrop, a text box, and an on-screen
 * keyboard whose listener mirrors each change into the box and hands committed text to the
 * subclass's onInputSubmitted. initialText and keyboardAuto are read in onCreate and skyboxEnabled
 * in onStart, so their setters must be called before those. The action bar lists home, back and
 * tutorial buttons according to their flags; home and back both dismiss the scene.
 */
package in.bravebex.common.scenes;

import android.graphics.Color;

import in.bravebex.common.R;
import in.bravebex.common.components.SkyboxItem;
import in.bravebex.common.controls.RectangleControl;
import in.bravebex.common.controls.TextboxControl;
import in.bravebex.common.controls.keyboard.UserInputControl;
import in.bravebex.common.framework.ActionsScene;
import in.bravebex.common.framework.ResourcesManager;
import in.bravebex.common.framework.Scene;
import in.bravebex.common.framework.SceneManager;
import in.bravebex.common.framework.SoundManager;
import in.bravebex.common.utils.HLog;

import java.util.ArrayList;

public abstract class SimpleInputScene extends ActionsScene {
    private static final String TAG = SimpleInputScene.class.getSimpleName();
    /**
     * True only until the first isTutorialShown query after a provider is set.
     */
    protected boolean tutorialPending = false;
    protected boolean keyboardAuto = false;
    protected String initialText = null;
    protected RectangleControl background = null;
    protected UserInputControl keyboard = null;
    protected TextboxControl textbox = null;

    private boolean skyboxEnabled = false;
    private boolean backEnabled = true;
    private boolean homeEnabled = false;
    private boolean tutorialEnabled = false;
    private ITutorialProvider tutorialProvider = null;

    public SimpleInputScene(SceneManager sceneManager, ResourcesManager resourcesManager, SoundManager soundManager) {
        super(sceneManager, resourcesManager, soundManager);
    }

    public void setKeyboardAuto(boolean keyboardAuto) {
        this.keyboardAuto = keyboardAuto;
    }

    public void setSkyboxEnabled(boolean skyboxEnabled) {
        this.skyboxEnabled = skyboxEnabled;
    }

    public void setTutorialProvider(ITutorialProvider tutorialProvider) {
        // A provider both enables the tutorial action and marks the tutorial pending; a null
        // provider clears both.
        tutorialPending = (tutorialProvider != null);
        tutorialEnabled = (tutorialProvider != null);
        this.tutorialProvider = tutorialProvider;
    }

    public void setBackEnabled(boolean backEnabled) {
        this.backEnabled = backEnabled;
    }

    public void setHomeEnabled(boolean homeEnabled) {
        this.homeEnabled = homeEnabled;
    }

    public void setTutorialEnabled(boolean tutorialEnabled) {
        this.tutorialEnabled = tutorialEnabled;
    }

    public void setInitialText(String initialText) {
        this.initialText = initialText;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        HLog.debug(TAG, "onCreate");

        final float controlDistance = 2.0f;

        setRangeY((float)(Math.PI / 2));

        background = new RectangleControl();
        background.setColor(0, 0, 0);
        background.setAlpha(0.6f);
        background.setPivot(.5f, .5f);
        background.setSize(33.0f, 25.0f);
        background.setZ(controlDistance);
        addControl(background);

        textbox = new TextboxControl();
        textbox.setPivot(0.0f, 0.0f);
        textbox.setPosition(-10.0f, -9f, 0.0f);
        textbox.setSize(20.0f, 2.0f);
        textbox.setText("");
        textbox.setCentered();
        textbox.setTextColor(Color.WHITE);
        textbox.setBorderColor(Color.RED);
        textbox.setBackgroundColor(0x44FFFFFF);
        // Applied after the empty default, so preset text shows before any typing.
        if (initialText != null){
            textbox.setText(initialText);
        }
        addControl(textbox);

        keyboard = new UserInputControl(resourcesManager);
        keyboard.setSize(20.0f, 10.0f);
        keyboard.setY(1.f);
        // keyboardAuto turns on speech input for the keyboard.
        keyboard.setSpeechEnabled(keyboardAuto);
        keyboard.setListener(new UserInputControl.UserInputListener() {
            @Override
            public void onTextCommitted(String userTypedString) {
                // Color 0 is fully transparent in ARGB, so the red border disappears once text is
                // committed.
                textbox.setBorderColor(0);
                onInputSubmitted(userTypedString);
            }

            @Override
            public void onTextChanged(String userTypedString) {
                textbox.setText(userTypedString);
            }
        });
        addControl(keyboard);
    }

    @Override
    public void onStart() {
        super.onStart();
        HLog.debug(TAG, "onStart");

        if(skyboxEnabled){
            getSceneManager().setSkybox(getResourcesManager().getCurrentSkybox());
        }

        // Starts fully transparent, with full opacity as the target.
        setAlpha(0.f);
        setTargetAlpha(1.f);
    }

    @Override
    public void onStop() {
        super.onStop();
        HLog.debug(TAG, "onStop");

        // Clears the skybox even when this scene did not set one.
        getSceneManager().setSkybox((SkyboxItem)null);
    }

    @Override
    protected ArrayList<ActionItem> getActions() {
        final ArrayList<ActionItem> actions = new ArrayList<ActionItem>();

        if (homeEnabled) {
            actions.add(new ActionItem(0, R.drawable.home_normal, R.drawable.home_pressed, getString(R.string.actionbar_home)));
        }
        if (backEnabled) {
            actions.add(new ActionItem(1, R.drawable.back_normal, R.drawable.back_pressed, getString(R.string.actionbar_back)));
        }
        if (tutorialEnabled) {
            actions.add(new ActionItem(2, R.drawable.tutorial_icon_normal, R.drawable.tutorial_icon_pressed, getString(R.string.actionbar_tutorial)));
        }
        return actions;
    }

    @Override
    public void onActionClicked(final int actionId) {
        super.onActionClicked(actionId);
        // Home and back both dismiss; any other id gets only the base handling.
        switch(actionId) {
            case 0:
            case 1:
                dismiss();
                break;
            case 2:
                showTutorial();
                break;
        }
    }

    @Override
    public boolean isTutorialShown() {
        final boolean result;
        if (tutorialPending) {
            tutorialPending = false;
            result = false;
        } else {
            result = true;
        }
        return result;
    }

    @Override
    public Scene getTutorial() {
        // Without a provider, the base scene's tutorial is used.
        return (tutorialProvider != null) ? tutorialProvider.getTutorial2() : super.getTutorial();
    }

    /**
     * Called with the committed keyboard text after the border is cleared.
     */
    public abstract void onInputSubmitted(String newUrl);
}
