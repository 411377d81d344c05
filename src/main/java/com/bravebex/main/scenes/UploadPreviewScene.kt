/*
 * Shows a preview of one local video before upload, with a thumbnail tile and its duration, a
 * 360-degree checkbox, an editable title and a publish button. onCreate builds all controls once.
 * onStart registers the scene on the default EventBus and starts the thumbnail lookup, so
 * videoFile has to be assigned before the scene starts. Publishing posts a FileUploadRequestEvent
 * and opens the shared submitting dialog. The bus then reports progress through onEvent, and
 * onStop undoes both registrations.
 */
package com.bravebex.main.scenes

import android.view.View
import android.widget.TextView

import com.bravebex.main.R
import com.bravebex.main.component.LocalFileThumbnailResolver
import com.bravebex.main.services.upload.events.FileUploadProgressChangedEvent
import com.bravebex.main.services.upload.events.FileUploadRequestEvent
import com.bravebex.video.components.ImageLoaderByViewIdWithIcon
import com.bravebex.video.services.data.LocalVideoFileData

import de.greenrobot.event.EventBus

import `in`.bravebex.common.controls.Control
import `in`.bravebex.common.controls.OnControlClick
import `in`.bravebex.common.controls.OnControlFocus
import `in`.bravebex.common.controls.RectangleControl
import `in`.bravebex.common.controls.SpriteControl
import `in`.bravebex.common.controls.TextboxControl
import `in`.bravebex.common.controls.ViewControl
import `in`.bravebex.common.framework.ActionsScene
import `in`.bravebex.common.framework.ResourcesManager
import `in`.bravebex.common.framework.SceneManager
import `in`.bravebex.common.framework.SoundManager
import `in`.bravebex.common.scenes.SimpleInputSceneBuilder
import `in`.bravebex.common.utils.HLog
import `in`.bravebex.video.scenes.VideoScene

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class UploadPreviewScene(
    sceneManager: SceneManager,
    resourcesManager: ResourcesManager,
    soundManager: SoundManager
) : ActionsScene(sceneManager, resourcesManager, soundManager) {

    companion object {
        /**
         * Used as the log tag when onStart finds no videoFile.
         */
        val className = UploadPreviewScene::class.java.name
    }

    private lateinit var background: RectangleControl
    private lateinit var viewControl: ViewControl
    private lateinit var video360Checkbox: SpriteControl
    private lateinit var backgroundTitle: RectangleControl
    private lateinit var titleControl: TextboxControl
    private lateinit var publishButtonControl: ViewControl
    /**
     * Read by the tile's inflate listener, the tile click, onStart and publish; while it is null,
     * no thumbnail loads and publish does nothing.
     */
    var videoFile: LocalVideoFileData? = null
    private val eventBus = EventBus.getDefault()
    /**
     * Built with the preview view id and the play icon drawable; onStart uses it to load the
     * resolved thumbnail into viewControl.
     */
    private val imageLoader = ImageLoaderByViewIdWithIcon(
        resourcesManager, R.id.iconPreview, R.drawable.play_icon_normal
    )
    /**
     * Shares the scene's default bus; registered in onStart and closed in onStop.
     */
    private val thumbnailResolver = LocalFileThumbnailResolver(eventBus)
    /**
     * These three values size and place the background, and viewControl's size is derived from the
     * width and height.
     */
    private val backgroundY = -10f
    private val backgroundWidth = 24f
    private val backgroundHeight = 22f

    /**
     * Starts true, so the checkbox starts checked; this flag, not the sprite, is what publish
     * sends.
     */
    private var video360Checked = true
    /**
     * Left empty, publish falls back to the video's metadata title or its path.
     */
    private var title = ""

    /**
     * Created once and reused by every publish; onEvent dismisses it when a typeLong progress
     * event arrives.
     */
    private val submittingScene = SubmittingScene(
        sceneManager, resourcesManager, soundManager
    )

    override fun onCreate() {
        super.onCreate()

        // Sets rangeY to three quarters of pi, about 2.356.
        rangeY = (Math.PI * 3 / 4).toFloat()
        background = RectangleControl()
        // Depth 0.2, while the other controls use negative depths such as -0.1 and -0.2.
        background.setPosition(0f, backgroundY, 0.2f)
        background.setSize(backgroundWidth, backgroundHeight)
        background.setColor(0.12f, 0.12f, 0.12f)
        background.setPivotX(.5f)
        background.setAlpha(0.7f)
        addControl(background)

        viewControl = ViewControl(resourcesManager)
        viewControl.setAlpha(1.0f)
        viewControl.setPivot(0.5f, 0.5f)
        viewControl.setY(-3f)
        // With the 24 by 22 background this gives a 7.2 by 4.4 tile.
        viewControl.setFixedSize(
            background.width * 0.3f,
            background.height * 0.2f
        )
        viewControl.setLayoutId(R.layout.file_video_item_preview)
        viewControl.setInflateListener(object : ViewControl.OnViewInflateListener {
            override fun onViewInflated(view: View) {
                // The duration label is filled only when the layout inflates, from whatever
                // videoFile holds at that moment.
                videoFile?.let {
                    (viewControl.findViewById(R.id.durationPreview) as TextView).text = formatDuration(it)
                }
            }
        })
        viewControl.setOnFocusListener(object : OnControlFocus {
            override fun onFocusGained(control: Control) {
                // Scales at once, unlike the publish button, which uses setTargetScale.
                control.setScale(1.05f)
            }

            override fun onFocusLost(control: Control) {
                control.setScale(1f)
            }
        })
        viewControl.setOnClickListener(object : OnControlClick {
            override fun click(control: Control?) {
                val scene = VideoScene(sceneManager, resourcesManager, soundManager)
                // The video scene receives the same videoFile; while it is still null the scene
                // gets no source.
                videoFile?.let { scene.setVideoFile(it) }
                sceneManager.showSceneDefault(scene)
            }
        })
        addControl(viewControl)

        //CHECKBOX
        val checkboxCallback = object : OnControlClick {
            override fun click(control: Control?) {
                // Flips the flag first, then picks the sprite that matches the new value.
                video360Checked = !video360Checked
                video360Checkbox.setSprite(
                    resourcesManager.findSprite(
                        if (video360Checked) "checked_checkbox" else "unchecked_checkbox"
                    )
                )
            }
        }
        // Row at y 0; addCheckbox returns the sprite so the callback above can swap its image.
        video360Checkbox = addCheckbox(checkboxCallback, 0f, getString(R.string.upload_preview_is_360_checkbox), video360Checked)

        //TITLE CONTROLS
        val titleLabel = TextboxControl()
        titleLabel.setSize(10f, 1f)
        titleLabel.setPivot(0f, 0.5f)
        titleLabel.setPosition(-5f, 2.5f, -0.1f)
        titleLabel.setText(resourcesManager.getString(R.string.upload_preview_title_label))
        titleLabel.setTint(1f, 1f, 1f)
        addControl(titleLabel)
        titleControl = TextboxControl()
        titleControl.setSize(10f, 1f)
        titleControl.setPivot(0f, 0.5f)
        titleControl.setPosition(-4f, 3.75f, -0.2f)
        titleControl.setText(resourcesManager.getString(R.string.upload_preview_title_default))
        titleControl.setTint(1f, 1f, 1f)
        titleControl.setAlpha(0.7f)
        titleControl.setOnClickListener(object : OnControlClick {
            override fun click(control: Control?) {
                // Forwards to the grey rectangle behind the title, so clicking either one opens
                // the same input dialog.
                backgroundTitle.click()
            }
        })
        addControl(titleControl)
        backgroundTitle = RectangleControl()
        backgroundTitle.setSize(10f, 1.5f)
        backgroundTitle.setPosition(0f, 3f, -0.1f)
        backgroundTitle.setColor(0.4f, 0.4f, 0.4f)
        backgroundTitle.setPivotX(.5f)
        backgroundTitle.setAlpha(0.7f)
        backgroundTitle.setOnClickListener(object : OnControlClick {
            override fun click(control: Control?) {
                // The dialog opens with the current title; on finish, both the field and the
                // visible text are replaced.
                val scene = SimpleInputSceneBuilder.create()
                    .withInitialText(title)
                    .withBack()
                    .withDismissOnInput()
                    .build(sceneManager, resourcesManager, soundManager,
                        object : SimpleInputSceneBuilder.InputFinishListener {
                            override fun onInputFinish(text: String?) {
                                title = text!!
                                titleControl.setText(title)
                            }
                        })
                showDialogue(scene, false)
            }
        })
        addControl(backgroundTitle)

        // This local name shadows the title field, which is why publish qualifies the field with
        // this@UploadPreviewScene.
        val title = TextboxControl()
        title.setSize(10f, 1f)
        title.setPivot(0f, 0.5f)
        title.setPosition(-5f, 5f, -0.1f)
        title.setText(resourcesManager.getString(R.string.upload_preview_title_remark))
        title.setTint(1f, 1f, 1f)
        addControl(title)

        publishButtonControl = ViewControl(resourcesManager)
        publishButtonControl.setFixedSize(4f, 1f)
        publishButtonControl.setPivot(0.5f, 0.5f)
        publishButtonControl.setPosition(0f, 7f, -0.1f)
        publishButtonControl.setLayoutId(R.layout.upload_button)
        publishButtonControl.setInflateListener(object : ViewControl.OnViewInflateListener {
            override fun onViewInflated(view: View) {
                (publishButtonControl.findViewById(R.id.upload_button) as TextView).text = resourcesManager.getString(R.string.upload_preview_publish_button)
            }
        })

        publishButtonControl.setOnFocusListener(object : OnControlFocus {
            override fun onFocusGained(control: Control) {
                publishButtonControl.setTargetScale(1.1f)
            }

            override fun onFocusLost(control: Control) {
                publishButtonControl.setTargetScale(1f)
            }
        })
        publishButtonControl.setOnClickListener(object : OnControlClick {
            override fun click(control: Control?) {
                val vFile = videoFile

                if (vFile != null) {
                    // Example: with the title still empty and metadata having no title, the
                    // request carries vFile.path as its title.
                    val title = if (this@UploadPreviewScene.title.isEmpty()) {
                        vFile.metadata?.title ?: vFile.path
                    } else {
                        this@UploadPreviewScene.title
                    }

                    // A missing duration is sent as 0, and the checkbox flag is sent as the 360
                    // value.
                    eventBus.post(
                        FileUploadRequestEvent(
                            0,
                            0,
                            vFile.path,
                            title,
                            vFile.metadata?.duration ?: 0L,
                            video360Checked
                        )
                    )

                    // Opened right after posting; it stays up until a typeLong event closes it or
                    // the scene is dismissed.
                    showDialogue(submittingScene, true)
                }
            }
        })
        addControl(publishButtonControl)
    }

    @SuppressWarnings("unused")
    fun onEvent(event: FileUploadProgressChangedEvent) {
        HLog.debug("Catch upload progress changed event with status = ${event.type}")

        // The event is dispatched on type, and any value other than these three is ignored.
        when (event.type) {
            FileUploadProgressChangedEvent.typeNone -> {
                // A typeNone event opens an UploadMessageScene.
                show(UploadMessageScene(sceneManager, resourcesManager, soundManager))
            }
            FileUploadProgressChangedEvent.typeFloat -> {
                // A typeFloat event closes this preview scene itself.
                dismiss()
            }
            FileUploadProgressChangedEvent.typeLong -> {
                // The submitting dialog is closed only if it was started, so a typeLong event
                // before any publish does nothing.
                if (submittingScene.isStarted()) {
                    submittingScene.dismiss()
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // Pairs with the unregister in onStop, so onEvent receives events only while the scene is
        // started.
        eventBus.register(this)
        sceneManager.setSkybox(resourcesManager.getCurrentSkybox())

        // Registered before the videoFile check, so the close in onStop always follows a register,
        // even when onStart returns early.
        thumbnailResolver.register()

        val vFile = videoFile
        if (vFile == null) {
            HLog.error(className, "videoFile property must be assigned before onStart")
            return
        }

        // The callback receives a file path and loads that image into the preview tile.
        thumbnailResolver.resolveThumbnailForFile(vFile) { previewPath ->
            imageLoader.loadFile(viewControl, File(previewPath))
        }
    }

    override fun onStop() {
        sceneManager.setSkybox(null)
        // The check avoids calling unregister when the scene is not registered.
        if (eventBus.isRegistered(this)) {
            eventBus.unregister(this)
        }

        thumbnailResolver.close()

        // Skybox, bus and resolver are cleaned up before the base class stops the scene.
        super.onStop()
    }

    override fun getActions(): ArrayList<ActionItem> {
        // A single back action with id 0.
        return arrayListOf(
            ActionItem(0,
                R.drawable.back_normal,
                R.drawable.back_pressed,
                resourcesManager.getString(R.string.actionbar_back)
            )
        )
    }

    override fun onActionClicked(actionId: Int) {
        super.onActionClicked(actionId)
        // Any action id dismisses the scene, since back is the only action offered.
        dismiss()
    }

    /**
     * Reads the metadata duration as milliseconds in UTC, so no zone offset is added. For example,
     * 3725000 gives 01:02:05, and a missing duration gives 00:00:00.
     */
    fun formatDuration(video: LocalVideoFileData): String {
        val date = Date(video.metadata?.duration ?: 0L)
        val formatter = SimpleDateFormat("HH:mm:ss", Locale.US)
        formatter.timeZone = TimeZone.getTimeZone("UTC")
        return formatter.format(date)
    }

    /**
     * Adds a checkbox sprite at x -3 and its label at x -2 on the same y, and returns the sprite.
     */
    private fun addCheckbox(callback : OnControlClick?, y: Float, text: String, checked: Boolean): SpriteControl {
        val checkboxControl = SpriteControl()
        checkboxControl.setSize(1f, 1f)
        checkboxControl.setPivot(0.5f, 0.5f)
        checkboxControl.setPosition(-3f, y, -0.1f)
        checkboxControl.setSprite(resourcesManager.findSprite(if(checked) "checked_checkbox" else "unchecked_checkbox"))

        // The callback may be null; then neither the sprite nor the label reacts to clicks.
        checkboxControl.setOnClickListener(callback)

        addControl(checkboxControl)

        val checkboxText = TextboxControl()
        // The label is 15 wide with its pivot at the left edge, so its text runs right from x -2.
        checkboxText.setSize(15f, 1f)
        checkboxText.setPivot(0f, 0.5f)
        checkboxText.setPosition(-2f, y, -0.1f)
        checkboxText.setText(text)
        checkboxText.setTint(1f, 1f, 1f)
        // Clicking the label toggles the checkbox as if the checkbox itself was clicked
        checkboxText.setOnClickListener(object : OnControlClick {
            override fun click(control: Control?) {
                callback?.click(checkboxControl)
            }
        })

        addControl(checkboxText)

        return checkboxControl
    }
}
