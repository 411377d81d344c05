/*
 * Shows a paged, single-column menu of input languages between left and right arrow buttons, and
 * reports the id of a tapped language to a LanguageSwitchingListener. init builds the menu around
 * an adapter that reads the languages list, places one arrow on each side of the menu, fills
 * languages from InputLanguageDescriptor when it is still null, and sets the starting arrow state.
 * Each arrow moves the menu's first item index by one page, then updateArrowVisibility hides any
 * arrow that has no page to move to and redraws the page. The adapter binds each holder to a
 * descriptor and marks it selected when its id equals the one CurrentLanguageProvider returns, so
 * the provider must be set before the menu binds or lays out items.
 */
package in.bravebex.common.fragments.keyboard;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import in.bravebex.common.R;
import in.bravebex.common.components.InputLanguageDescriptor;
import in.bravebex.common.controls.Control;
import in.bravebex.common.controls.FrameLayout;
import in.bravebex.common.controls.OnControlClick;
import in.bravebex.common.controls.OnControlFocus;
import in.bravebex.common.controls.ViewControl;
import in.bravebex.common.controls.menus.AbstractPageMenuControl;
import in.bravebex.common.controls.menus.AbstractPageMenuControl.AbstractPageMenuAdapter;
import in.bravebex.common.controls20.ButtonControl;
import in.bravebex.common.framework.ResourcesManager;

import java.util.List;

public class KeyboardLanguageSelectionFragment extends FrameLayout implements OnControlClick {

    @SuppressWarnings("UnusedDeclaration")
    private static final String TAG = KeyboardLanguageSelectionFragment.class.getSimpleName();
    private AbstractPageMenuAdapter<LanguageMenuItemHolder> menuAdapter;
    private AbstractPageMenuControl<LanguageMenuItemHolder> languageMenu;
    /**
     * Read by getItemCount, bindItem, the right-arrow click and updateArrowVisibility; init fills
     * it only when nothing was assigned before.
     */
    private List<InputLanguageDescriptor> languages;
    /**
     * Queried on every bindItem and layoutItemIn to decide which row is marked as the current
     * language.
     */
    private CurrentLanguageProvider currentLanguageProvider;
    private LanguageSwitchingListener languageSwitchingListener;
    private ButtonControl leftArrowButton = null;
    private ButtonControl rightArrowButton = null;

    public KeyboardLanguageSelectionFragment(final ResourcesManager resourcesManager) {
        super(resourcesManager);
    }

    public void setLanguageSwitchingListener(LanguageSwitchingListener languageSwitchingListener) {
        this.languageSwitchingListener = languageSwitchingListener;
    }

    public void setCurrentLanguageProvider(CurrentLanguageProvider currentLanguageProvider) {
        this.currentLanguageProvider = currentLanguageProvider;
    }

    /**
     * Rebinds the visible page so the selection marks follow a changed current language;
     * languageMenu exists only after init has run.
     */
    public void refreshMenu() {
        languageMenu.invalidatePage();
    }

    @Override
    public void init() {
        super.init();
        final ResourcesManager resourcesManager = getResourcesManager();

        menuAdapter = createMenuAdapter();

        languageMenu = new AbstractPageMenuControl<LanguageMenuItemHolder>(getResourcesManager());
        languageMenu.setAdapter(menuAdapter);
        languageMenu.setSize(15, 12);
        // The cell is as wide as the menu, which matches the adapter's single column.
        languageMenu.setCellSize(15, 2.5f);
        languageMenu.setPivot(0.5f, 0.5f);
        addControl(languageMenu);

        leftArrowButton = new ButtonControl();
        leftArrowButton.setNormalSprite(resourcesManager.findSprite("arrow_left_normal"));
        leftArrowButton.setFocusedSprite(resourcesManager.findSprite("arrow_left_pressed"));
        leftArrowButton.setPivot(0.5f, 0.5f);
        leftArrowButton.setSize(2.0f, 2.0f);
        // With both pivots at 0.5, this puts the arrow's right edge 1 unit left of the menu's left
        // edge: for a menu at x 0 and 15 wide, with a 2-wide arrow, x = 0 - 1 - 7.5 - 1 = -9.5.
        leftArrowButton.setPosition(languageMenu.getX() - 1.0f - languageMenu.getWidth() / 2.0f - leftArrowButton.getWidth() / 2.0f,
                languageMenu.getY(),
                -1.0f);
        leftArrowButton.setAlpha(1.0f);
        leftArrowButton.setOnClickListener(new OnControlClick() {

            @Override
            public void click(Control control) {
                // Goes back only when a whole page lies before the current one: with 3 items per
                // page and a first index of 3, the index drops to 0.
                if (languageMenu.getFirstItemIndex() >= languageMenu.getItemsPerPage()) {
                    languageMenu.setFirstItemIndex(languageMenu.getFirstItemIndex() - languageMenu.getItemsPerPage());
                    updateArrowVisibility();
                }
            }
        });
        addControl(leftArrowButton);

        rightArrowButton = new ButtonControl();
        rightArrowButton.setNormalSprite(resourcesManager.findSprite("arrow_right_normal"));
        rightArrowButton.setFocusedSprite(resourcesManager.findSprite("arrow_right_pressed"));
        rightArrowButton.setAlpha(1.0f);
        rightArrowButton.setSize(2.0f, 2.0f);
        rightArrowButton.setPivot(0.5f, 0.5f);
        // Mirrors the left arrow: for a menu at x 0 and 15 wide, the centre is at 0 + 1 + 7.5 + 1
        // = 9.5.
        rightArrowButton.setPosition(languageMenu.getX() + 1.0f + languageMenu.getWidth() / 2.0f + rightArrowButton.getWidth() / 2.0f, languageMenu.getY(), -1.0f);
        rightArrowButton.setOnClickListener(new OnControlClick() {

            @Override
            public void click(Control control) {
                // Goes forward only while items lie past this page: with 3 per page, 7 languages
                // and a first index of 3, 3 + 3 = 6 < 7, so the index moves to 6 and the last page
                // shows one item.
                if (languageMenu.getFirstItemIndex() + languageMenu.getItemsPerPage() < languages.size()) {
                    languageMenu.setFirstItemIndex(languageMenu.getFirstItemIndex() + languageMenu.getItemsPerPage());
                    updateArrowVisibility();
                }
            }
        });
        addControl(rightArrowButton);

        // This has to run before updateArrowVisibility below, which reads languages.size().
        if (languages == null) {
            languages = InputLanguageDescriptor.getAvailableLanguages();
        }

        updateArrowVisibility();
    }

    @Override
    public void click(final Control control) {
        if (languageSwitchingListener != null) {
            languageSwitchingListener.onLanguageSelected(((LanguageMenuItemHolder) control).getLanguageId());
        }
    }

    @Override
    public char[] getIndices() {
        return null;
    }

    /**
     * The left arrow shows on every page after the first. The right arrow uses the same test as
     * its click handler. The page is then redrawn so it reflects the new first index.
     */
    private void updateArrowVisibility() {
        if (languageMenu.getFirstItemIndex() > 0) {
            leftArrowButton.setVisible(true);
        } else {
            leftArrowButton.setVisible(false);
        }
        if (languageMenu.getFirstItemIndex() + languageMenu.getItemsPerPage() < languages.size()) {
            rightArrowButton.setVisible(true);
        } else {
            rightArrowButton.setVisible(false);
        }
        languageMenu.invalidatePage();
    }

    @Override
    public int getIndicesCount() {
        return 0;
    }

    private AbstractPageMenuAdapter<LanguageMenuItemHolder> createMenuAdapter() {
        return new AbstractPageMenuAdapter<LanguageMenuItemHolder>() {

            @Override
            public int getRowCount() {
                return 3;
            }

            @Override
            public int getColumnCount() {
                return 1;
            }

            @Override
            public int getItemCount() {
                return languages.size();
            }

            @Override
            public LanguageMenuItemHolder createItem(float width, float height) {
                final LanguageMenuItemHolder holder = new LanguageMenuItemHolder(getResourcesManager());
                holder.setFixedSize(width, height);
                holder.setPivot(0.5f, 0.5f);
                // Holders start hidden. bindItem and layoutItemIn show them, and
                // layoutItemOut hides them again.
                holder.setDisableWhenTransparent(true);
                holder.setVisible(false);
                holder.setOnClickListener(KeyboardLanguageSelectionFragment.this);
                holder.setOnFocusListener(new OnControlFocus() {

                    @Override
                    public void onFocusGained(Control control) {
                        // A focused row always goes fully opaque, even when it is not the current
                        // language.
                        control.setTargetAlpha(1);
                    }

                    @Override
                    public void onFocusLost(Control control) {
                        LanguageMenuItemHolder languageHolder = (LanguageMenuItemHolder) control;
                        // On blur, the current language stays at 1 and every other row falls back
                        // to the inactive alpha of 0.6.
                        control.setTargetAlpha(languageHolder.isSelected() ? 1 : languageHolder.getInactiveAlpha());
                    }
                });
                return holder;
            }

            @Override
            public void recycleItem(LanguageMenuItemHolder holder) {

            }

            @Override
            public void destroyItem(LanguageMenuItemHolder holder) {

            }

            @Override
            public void bindItem(LanguageMenuItemHolder holder, int position, int column) {
                // The descriptor is copied first, so getLanguageId on the next line compares the
                // new language and not the one bound before.
                holder.bindDescriptor(languages.get(position));
                holder.setSelected(holder.getLanguageId() == currentLanguageProvider.getCurrentLanguage());
                holder.updateViews();
                holder.setVisible(true);
            }

            @Override
            public void layoutItemIn(LanguageMenuItemHolder holder, int position, float x, float y) {
                holder.setVisible(true);
                // This sets alpha to 1 or 0.6 and overrides the 1 or 0.5 that updateViews applied
                // during bindItem.
                holder.setAlpha(currentLanguageProvider.getCurrentLanguage() == holder.getLanguageId() ? 1 : holder.getInactiveAlpha());
            }

            @Override
            public void layoutItemOut(LanguageMenuItemHolder holder, int position, float x, float y) {
                holder.setVisible(false);
            }
        };
    }

    public interface CurrentLanguageProvider {
        int getCurrentLanguage();
    }

    public interface LanguageSwitchingListener {
        void onLanguageSelected(int languageId);
    }

    /**
     * One menu row wrapping an inflated Android layout with a keyboard icon, a check icon, the
     * language name and the input method name; the data is stored in fields so it can be applied
     * once the views exist.
     */
    private class LanguageMenuItemHolder extends ViewControl {
        private ImageView keyboardIcon;
        private ImageView okIcon;
        private TextView languageView;
        private TextView keyboardSourceView;

        private float inactiveAlpha = 0.6f;

        /**
         * Until init inflates the layout the view fields are null, so updateViews does nothing and
         * init applies the stored data afterwards.
         */
        private boolean inflated = false;
        private boolean selected = false;

        private String languageName = "";
        private String keyboardSource = "";
        private int languageId;

        private LayoutInflater inflater;

        @Override
        public void init() {
            super.init();
            // The layout is inflated with no parent view group; the ViewControl hosts it through
            // setView.
            setView(inflater.inflate(R.layout.language_selection_menu_item, null));
            keyboardIcon = (ImageView) findViewById(R.id.keyboard_icon);
            okIcon = (ImageView) findViewById(R.id.ok_icon);
            languageView = (TextView) findViewById(R.id.tv_language);
            keyboardSourceView = (TextView) findViewById(R.id.tv_keyboard_source);
            inflated = true;
            updateViews();
        }

        public LanguageMenuItemHolder(ResourcesManager resourcesManager) {
            super(resourcesManager);
            inflater = LayoutInflater.from(resourcesManager.getContext());
        }

        public int getLanguageId() {
            return languageId;
        }

        public void bindDescriptor(final InputLanguageDescriptor descriptor) {
            languageId = descriptor.getLanguageId();
            languageName = descriptor.getName();
            keyboardSource = descriptor.getInputMethodName();
        }

        public float getInactiveAlpha() {
            return inactiveAlpha;
        }

        /**
         * Only the flag is stored; updateViews must run for the icon, check mark and alpha to
         * change.
         */
        public void setSelected(final boolean selected) {
            if (this.selected != selected) {
                this.selected = selected;
            }
        }

        public boolean isSelected() {
            return selected;
        }

        /**
         * Pushes the stored name, source and selection state into the views, then calls
         * requestInflate so the changed view is rendered again.
         */
        public void updateViews() {
            if (inflated) {
                languageView.setText(languageName);
                keyboardSourceView.setText(keyboardSource);
                if (selected) {
                    keyboardIcon.setImageResource(R.drawable.keyboard_active);
                    okIcon.setVisibility(View.VISIBLE);
                    setAlpha(1f);
                } else {
                    keyboardIcon.setImageResource(R.drawable.keyboard_inactive);
                    okIcon.setVisibility(View.INVISIBLE);
                    setAlpha(0.5f);
                }
                requestInflate();
            }
        }
    }
}
