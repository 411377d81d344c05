/*
 * Four-page tutorial for the browser: the base tutorial scene asks for each page by number and
 * onPageCreated fills that page's layout through one builder per page. Each builder stacks an
 * icon, a title, a centred image and, except on the keyboard page, body text. Finishing writes a
 * true boolean property under the tag given through setTag, which is how the browser scene learns
 * the tutorial was seen.
 */
package in.bravebex.browser.scenes;

import android.graphics.BitmapFactory;
import android.text.TextUtils;

import in.bravebex.browser.R;
import in.bravebex.common.controls.FrameLayout;
import in.bravebex.common.controls.ImageControl;
import in.bravebex.common.framework.ResourcesManager;
import in.bravebex.common.framework.SceneManager;
import in.bravebex.common.framework.SoundManager;
import in.bravebex.common.framework.TutorialScene;

public class BrowserTutorialScene extends TutorialScene
{
	/**
	 * Property key to mark as done; null until setTag is called.
	 */
	protected String resourceTag;

	public BrowserTutorialScene(final SceneManager sceneManager,
                                final ResourcesManager resourcesManager,
                                final SoundManager soundManager)
    {
		super(sceneManager, resourcesManager, soundManager);

		resourceTag = null;
	}

	@Override
	public int getPageCount () {
		// Matches the cases 0 to 3 in onPageCreated; any other page number leaves its layout
		// empty.
		return 4;
	}

	@Override
	protected void finishTutorial()
	{
		// A null or empty tag skips saving, so the browser scene would offer the tutorial again
		// next time.
		if (!TextUtils.isEmpty(resourceTag)) {
			getResourcesManager().setBooleanProperty(resourceTag, true);
		}

		super.finishTutorial();
	}

	@Override
	public void setTag(final String tag) {
		resourceTag = tag;
	}

	@Override
	public void onPageCreated(final FrameLayout layout, final int pageNumber)
	{
		switch (pageNumber)
		{
			case 0:
				showActivityPanelPage(layout);
				break;
			case 1:
				showBrowserPage(layout);
				break;
			case 2:
				showKeyboardGuidePage(layout);
				break;
			case 3:
				showBetaPage(layout);
				break;
		}
	}

	private void showActivityPanelPage(final FrameLayout layout)
	{
		// Positions are in layout units: with a 20 by 12 layout the centre is (10, 6), the image
		// sits at y 6.5 and the body text at y 9.5, while the icon (y 2) and title (y 4) stay at
		// fixed offsets from the top.
		final float centerX = layout.getWidth() / 2.0f;
		final float centerY = layout.getHeight() / 2.0f;

		float yOffset = 2.0f;

		final ImageControl iconImageControl = new ImageControl();
		iconImageControl.setPivot(0.5f, 0.5f);
		iconImageControl.setSize(1.0f, 1.0f);
		iconImageControl.setPosition(centerX, yOffset, 0.0f);
		iconImageControl.uploadBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.tutorial_inform_icon));
		layout.addControl(iconImageControl);
		// The title goes two units below the icon.
		yOffset += 2.0f;

		// The title uses size 1.3 with 1.0 in each of the last three arguments; the body text
		// below uses 0.9 and 0.8 each.
		addTextLines(layout, getString(R.string.tutorial_activity_panel_title), 1.3f, centerX, yOffset, 1.0f, 1.0f, 1.0f);

		final ImageControl imageControl = new ImageControl();
		imageControl.setPivot(0.5f, 0.5f);
		imageControl.setSize(5.0f, 5.0f);
		// The image is placed half a unit below the centre, with the body text three units further
		// down.
		imageControl.setPosition(centerX, centerY + 0.5f, 0.0f);
		imageControl.uploadBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.tutorial_activity_panel));
		layout.addControl(imageControl);

		addTextLines(layout, getString(R.string.tutorial_activity_panel_text), 0.9f, centerX, centerY + 3.5f, 0.8f, 0.8f, 0.8f);
	}

	private void showBrowserPage(final FrameLayout layout)
	{
		// Same layout as the activity panel page, with a smaller 2 by 2 image.
		final float centerX = layout.getWidth() / 2.0f;
		final float centerY = layout.getHeight() / 2.0f;

		float yOffset = 2.0f;

		final ImageControl iconImageControl = new ImageControl();
		iconImageControl.setPivot(0.5f, 0.5f);
		iconImageControl.setSize(1.0f, 1.0f);
		iconImageControl.setPosition(centerX, yOffset, 0.0f);
		iconImageControl.uploadBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.tutorial_inform_icon));
		layout.addControl(iconImageControl);
		yOffset += 2.0f;

		addTextLines(layout, getString(R.string.tutorial_browser_title), 1.3f, centerX, yOffset, 1.0f, 1.0f, 1.0f);

		final ImageControl imageControl = new ImageControl();
		imageControl.setPivot(0.5f, 0.5f);
		imageControl.setSize(2.0f, 2.0f);
		imageControl.setPosition(centerX, centerY + 0.5f, 0.0f);
		imageControl.uploadBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.tutorial_browser));
		layout.addControl(imageControl);

		addTextLines(layout, getString(R.string.tutorial_browser_text), 0.9f, centerX, centerY + 3.5f, 0.8f, 0.8f, 0.8f);
	}

	private void showKeyboardGuidePage(final FrameLayout layout)
	{
		// Same icon and title layout as the other pages.
		final float centerX = layout.getWidth() / 2.0f;
		final float centerY = layout.getHeight() / 2.0f;

		float yOffset = 2.0f;

		final ImageControl iconImageControl = new ImageControl();
		iconImageControl.setPivot(0.5f, 0.5f);
		iconImageControl.setSize(1.0f, 1.0f);
		iconImageControl.setPosition(centerX, yOffset, 0.0f);
		iconImageControl.uploadBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.tutorial_inform_icon));
		layout.addControl(iconImageControl);
		yOffset += 2.0f;

		addTextLines(layout, getString(R.string.tutorial_keyboard_guide_title), 1.3f, centerX, yOffset, 1.0f, 1.0f, 1.0f);

		final ImageControl imageControl = new ImageControl();
		imageControl.setPivot(0.5f, 0.5f);
		// The keyboard image is the largest at 11 by 8, and this page has no body text below it.
		imageControl.setSize(11.0f, 8.0f);
		imageControl.setPosition(centerX, centerY + 0.5f, 0.0f);
		imageControl.uploadBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.tutorial_keyboard));
		layout.addControl(imageControl);
	}

	private void showBetaPage(final FrameLayout layout)
	{
		final float centerX = layout.getWidth() / 2.0f;
		final float centerY = layout.getHeight() / 2.0f;

		float yOffset = 2.0f;

		final ImageControl iconImageControl = new ImageControl();
		iconImageControl.setPivot(0.5f, 0.5f);
		iconImageControl.setSize(1.0f, 1.0f);
		iconImageControl.setPosition(centerX, yOffset, 0.0f);
		// A warning icon instead of the information icon used on the other pages.
		iconImageControl.uploadBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.tutorial_warning_icon));
		layout.addControl(iconImageControl);
		yOffset += 2.0f;

		addTextLines(layout, getString(R.string.tutorial_beta_title), 1.3f, centerX, yOffset, 1.0f, 1.0f, 1.0f);

		final ImageControl imageControl = new ImageControl();
		imageControl.setPivot(0.5f, 0.5f);
		// Same layout again with a 3 by 3 image.
		imageControl.setSize(3.0f, 3.0f);
		imageControl.setPosition(centerX, centerY + 0.5f, 0.0f);
		imageControl.uploadBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.tutorial_beta));
		layout.addControl(imageControl);

		addTextLines(layout, getString(R.string.tutorial_beta_text), 0.9f, centerX, centerY + 3.5f, 0.8f, 0.8f, 0.8f);
	}
}
