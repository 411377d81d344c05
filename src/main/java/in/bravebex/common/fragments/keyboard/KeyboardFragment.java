/*
 * A keyboard panel made of a layouts holder switched by index, a candidates strip and a language
 * menu that starts hidden. Key clicks from the holder come back through onKeyClick, which switches
 * layouts itself, swaps in the language menu for the language key and forwards every other key to
 * the outer key listener. Expanding the candidates strip hides the key layout, and collapsing it
 * restores the current one. Listeners and the visibility flag may be set before init; they are
 * kept and handed to the children when init builds them.
 */
package in.bravebex.common.fragments.keyboard;

import in.bravebex.common.R;
import in.bravebex.common.components.KeyItem;
import in.bravebex.common.controls.FrameLayout;
import in.bravebex.common.controls.keyboard.layouts.AbstractKeyboardLayoutsHolder;
import in.bravebex.common.framework.ResourcesManager;

import java.util.List;

public class KeyboardFragment extends FrameLayout
        implements KeyboardLayoutFragment.OnKeyboardKeyClickListener {

    private final int defaultKeyboardType = 2;
    /**
     * Layout shown again after the language menu or expanded candidates close; setKeyboardLayout
     * resets it to 0.
     */
    private int currentLayoutIndex = 0;

    private AbstractKeyboardLayoutsHolder layoutsHolder;

    private KeyboardLayoutFragment.OnKeyboardKeyClickListener keyClickListener;
    private CandidatesFragment.CandidateChoiceListener candidateListener;
    private KeyboardLanguageSelectionFragment.LanguageSwitchingListener languageListener;

    /**
     * Keyboard type passed to createLayoutsHolder and reported to the language menu as the current
     * language.
     */
    private int languageIndex = 0;
    private boolean candidatesVisible = true;

    private CandidatesFragment candidatesFragment = null;
    private KeyboardLanguageSelectionFragment languageFragment = null;

    public KeyboardFragment(ResourcesManager resourcesManager) {
        super(resourcesManager);
    }

    /**
     * Can run before init: the holder built here is then kept by init, and the menu refresh is
     * skipped because the menu does not exist yet.
     */
    public void setKeyboardLayout(int keyboardType) {
        languageIndex = keyboardType;
        currentLayoutIndex = 0;

        if (layoutsHolder != null) {
            // The old holder is removed first so its keys do not stay on screen with the new ones.
            layoutsHolder.removeFrom(this);
        }

        layoutsHolder = AbstractKeyboardLayoutsHolder.createLayoutsHolder(languageIndex, getResourcesManager());
        layoutsHolder.setKeyClickListener(this);
        layoutsHolder.showLayout(currentLayoutIndex);
        layoutsHolder.addTo(this);

        if (languageFragment != null) {
            languageFragment.refreshMenu();
        }
    }

    public void setCandidates(List<String> candidates) {
        // Requires init, which creates the candidates fragment.
        candidatesFragment.setCandidates(candidates);
    }

    public void setKeyClickListener(KeyboardLayoutFragment.OnKeyboardKeyClickListener keyClickListener) {
        this.keyClickListener = keyClickListener;
    }

    public void setCandidateListener(CandidatesFragment.CandidateChoiceListener candidateListener) {
        this.candidateListener = candidateListener;
        // Kept for init, and also passed on at once if the strip already exists;
        // setCandidatesVisible follows the same pattern.
        if (candidatesFragment != null) {
            candidatesFragment.setChoiceListener(candidateListener);
        }
    }

    public void setLanguageListener(KeyboardLanguageSelectionFragment.LanguageSwitchingListener languageListener) {
        this.languageListener = languageListener;
    }

    public void setCandidatesVisible(boolean candidatesVisible) {
        this.candidatesVisible = candidatesVisible;
        if (candidatesFragment != null) {
            candidatesFragment.setVisible(candidatesVisible);
        }
    }

    @Override
    public void init() {
        super.init();

        getResourcesManager().loadSpriteBucket("keyboard.json", R.drawable.keyboard);

        languageFragment = new KeyboardLanguageSelectionFragment(getResourcesManager());
        languageFragment.setVisible(false);
        languageFragment.setZ(-1);
        languageFragment.setLanguageSwitchingListener(new KeyboardLanguageSelectionFragment.LanguageSwitchingListener() {
            @Override
            public void onLanguageSelected(int language) {
                // Undoes the switchLanguage key: the strip gets back its requested visibility
                // rather than always being shown, and the layout in use is shown again.
                // languageIndex is not changed here; only setKeyboardLayout changes it.
                KeyboardFragment.this.languageFragment.setVisible(false);
                KeyboardFragment.this.candidatesFragment.setVisible(candidatesVisible);
                KeyboardFragment.this.layoutsHolder.showLayout(currentLayoutIndex);

                if (languageListener != null) {
                    languageListener.onLanguageSelected(language);
                }
            }
        });
        languageFragment.setCurrentLanguageProvider(new KeyboardLanguageSelectionFragment.CurrentLanguageProvider() {
            @Override
            public int getCurrentLanguage() {
                // Read each time the menu asks, so it follows later setKeyboardLayout calls.
                return languageIndex;
            }
        });
        addControl(languageFragment);

        candidatesFragment = new CandidatesFragment(getResourcesManager());
        candidatesFragment.setVisible(candidatesVisible);
        candidatesFragment.setSize(20f, 10f);
        candidatesFragment.setPosition(-1, -10 + 4.8f, 0);
        candidatesFragment.setItemHeight(2f);
        candidatesFragment.setChoiceListener(candidateListener);
        candidatesFragment.setMenuListener(new CandidatesFragment.CandidatesMenuListener() {
            @Override
            public void onExpand() {
                // Expanded candidates take the keys' place; collapse shows the remembered layout
                // again.
                layoutsHolder.setVisible2(false);
            }

            @Override
            public void onCollapse() {
                layoutsHolder.showLayout(currentLayoutIndex);
            }

            @Override
            public void onBackspace() {
                if (keyClickListener != null) {
                    // Backspace from the candidates strip reaches the outer listener as an
                    // ordinary key named backspace.
                    keyClickListener.onKeyClick(new KeyItem("backspace", null));
                }
            }
        });
        addControl(candidatesFragment);

        // Builds a holder only when setKeyboardLayout has not done so already, keeping a type
        // chosen before init.
        if (layoutsHolder == null) {
            layoutsHolder = AbstractKeyboardLayoutsHolder.createLayoutsHolder(languageIndex, getResourcesManager());
            layoutsHolder.setKeyClickListener(this);
            layoutsHolder.showLayout(currentLayoutIndex);
            layoutsHolder.addTo(this);
        }

    }

    @Override
    public void onKeyClick(KeyItem key) {
        // Example: switchCapLetters maps to 1 and shows layout 1. switchLanguage maps to -1, so it
        // falls to the second branch, which hides the keys and strip and shows the language menu.
        // Any other key, such as a letter, goes to the outer listener.
        int index = layoutIndexFor(key);
        if (index >= 0) {
            currentLayoutIndex = index;
            layoutsHolder.showLayout(currentLayoutIndex);
        } else if (key.key.equals("switchLanguage")) {
            layoutsHolder.setVisible2(false);
            candidatesFragment.setVisible(false);
            languageFragment.setVisible(true);
        } else {
            if (keyClickListener != null) {
                keyClickListener.onKeyClick(key);
            }
        }
    }

    // Maps a layout-switching key to its layout index, or -1 for any other key
    private int layoutIndexFor(KeyItem key) {
        int result = -1;

        if (key.key.equals("switchCapLetters")) {
            result = 1;
        } else if (key.key.equals("switchLetters")) {
            result = 0;
        } else if (key.key.equals("switchSymbols")) {
            result = 2;
        }

        return result;
    }

    @Override
    public int getIndicesCount() {
        return 0;
    }

    @Override
    public char[] getIndices() {
        return null;
    }
}
